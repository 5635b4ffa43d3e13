/*
 * Stand-in for the host platform's item class property: the basedata entity is named by another
 * field of the same record.
 */
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
    private final String typePropName;

    public ItemClassProp(String name, String alias, String refIdPropName, String typePropName) {
        super(name, alias, null, refIdPropName);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }
}
