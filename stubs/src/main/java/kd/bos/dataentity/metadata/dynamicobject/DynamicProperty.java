/*
 * Stand-in for the host platform's property: a name, the column that holds it and its data type
 * (string, text, long, int, boolean, datetime, decimal, or a reference kind), and the value a new
 * object starts with.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicProperty implements ISimpleProperty {
    private final String name;
    private final String alias;
    private final String type;
    private Object defaultValue;

    public DynamicProperty(String name, String alias, String type) {
        this.name = name;
        this.alias = alias;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getType() {
        return type;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
