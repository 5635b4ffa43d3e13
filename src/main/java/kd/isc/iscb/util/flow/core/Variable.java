/*
 * A flow variable identified by a name that is set once; Flow lists its inputs as these.
 */
package kd.isc.iscb.util.flow.core;

public class Variable {
    private final String name;

    public Variable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
