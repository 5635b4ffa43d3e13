/*
 * Stand-in for the host platform's collection of row objects (entry rows, multi-basedata rows).
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    private final transient IDataEntityType rowType;
    private final transient DynamicObject parent;

    public DynamicObjectCollection(IDataEntityType rowType, DynamicObject parent) {
        this.rowType = rowType;
        this.parent = parent;
    }

    public IDataEntityType getDynamicObjectType() {
        return rowType;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }
}
