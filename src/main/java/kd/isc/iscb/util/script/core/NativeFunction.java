package kd.isc.iscb.util.script.core;

import javax.script.ScriptContext;

/**
 * A function that scripts call by its name.
 */
public interface NativeFunction {
    Object call(ScriptContext ctx, Object[] args);

    String name();
}
