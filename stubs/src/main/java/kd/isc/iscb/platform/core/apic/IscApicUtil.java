/*
 * Stand-in for API invocation: a call is recorded with the API, its caller and arguments; a
 * missing API is refused.
 */
package kd.isc.iscb.platform.core.apic;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.stubs.EngineRecords;

public class IscApicUtil {
    private static final EngineRecords CALLS = new EngineRecords("api_call");

    public static Object invoke(Object meta, Object args, String caller) {
        if (meta == null) {
            throw new IllegalArgumentException("no such API");
        }
        DynamicObject api = meta instanceof ExternalApiMeta ? ((ExternalApiMeta) meta).getObject() : ((ScriptApiMeta) meta).getObject();
        Map<String, Object> call = new HashMap<>();
        call.put("api", api.getString("number"));
        call.put("type", api.getDataEntityType().getName());
        call.put("caller", caller);
        call.put("args", args);
        CALLS.add(call);
        return call;
    }
}
