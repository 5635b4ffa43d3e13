package kd.isc.iscb.util.script;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * The registry of native functions that scripts call by name, and the script's JSON reading.
 */
public class Script {
    private static final Map<String, NativeFunction> FUNCTIONS = new ConcurrentHashMap<>();

    public static void register(NativeFunction function) {
        FUNCTIONS.put(function.name(), function);
    }

    public static NativeFunction getFunction(String name) {
        return FUNCTIONS.get(name);
    }

    public static Object parseJson(String json) {
        return Json.toObject(json);
    }
}
