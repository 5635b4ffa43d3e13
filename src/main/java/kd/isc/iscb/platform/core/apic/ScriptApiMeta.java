/*
 * Looks up a stored script API record by number and wraps it, giving callers the raw record
 * through getObject.
 */
package kd.isc.iscb.platform.core.apic;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.Entities;

/**
 * A stored script API (isc_apic_script); null when none has the number.
 */
public class ScriptApiMeta {
    private final DynamicObject object;

    /**
     * Package-private, so code outside the package can only obtain instances through getByNumber.
     */
    ScriptApiMeta(DynamicObject object) {
        this.object = object;
    }

    public static ScriptApiMeta getByNumber(String number) {
        DynamicObject object = Entities.byNumber("isc_apic_script", number);
        return object == null ? null : new ScriptApiMeta(object);
    }

    public DynamicObject getObject() {
        return object;
    }
}
