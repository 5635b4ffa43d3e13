package kd.isc.iscb.platform.core.dc.mq;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Routes to triggers by number, from a cache that a change of any trigger clears.
 */
public class TriggerRouter {
    private static final Map<String, DynamicObject> CACHE = new ConcurrentHashMap<>();

    public static DynamicObject getTrigger(String number, Supplier<DynamicObject> loader) {
        DynamicObject trigger = CACHE.get(number);
        if (trigger == null) {
            trigger = loader.get();
            if (trigger != null) {
                CACHE.put(number, trigger);
            }
        }
        return trigger;
    }

    public static void clearCache() {
        CACHE.clear();
    }
}
