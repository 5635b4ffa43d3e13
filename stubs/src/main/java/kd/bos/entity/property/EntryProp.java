/*
 * Stand-in for the host platform's entry property: rows of its item type.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {
    private final EntryType itemType;

    public EntryProp(String name, EntryType itemType) {
        super(name, null, "entry");
        this.itemType = itemType;
    }

    public EntryType getItemType() {
        return itemType;
    }
}
