/*
 * Part of the form runtime stand-in: the data model of an open bill, with a focused row per entry
 * and property-changed events for its form. A name of the header is the header's field; any
 * other name is the field of the entry that has it.
 */
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class DataModel implements IDataModel {
    private final DynamicObject entity;
    private final Map<String, Integer> focus = new HashMap<>();
    private final Consumer<PropertyChangedArgs> listener;

    public DataModel(DynamicObject entity, Consumer<PropertyChangedArgs> listener) {
        this.entity = entity;
        this.listener = listener;
    }

    public void setFocus(String entryKey, int row) {
        focus.put(entryKey, row);
    }

    public int getFocus(String entryKey) {
        return focus.getOrDefault(entryKey, 0);
    }

    private String entryOf(String name) {
        if (entity.getDataEntityType().getProperty(name) != null) {
            return null;
        }
        for (IDataEntityProperty p : entity.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(name) != null) {
                return p.getName();
            }
        }
        return null;
    }

    private DynamicObject target(String name, int row) {
        String entry = entryOf(name);
        if (entry == null) {
            return entity;
        }
        DynamicObjectCollection rows = entity.getDynamicObjectCollection(entry);
        int index = row < 0 ? getFocus(entry) : row;
        return index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int row) {
        DynamicObject target = target(name, row);
        return target == null ? null : target.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        DynamicObject target = target(name, row);
        if (target == null) {
            return;
        }
        target.set(name, value);
        DynamicProperty property = target.getDataEntityType().getProperty(name);
        listener.accept(new PropertyChangedArgs(property, new PropertyChangedArgs.ChangeData[]{new PropertyChangedArgs.ChangeData(value)}));
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return entity;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return entity.getDynamicObjectCollection(entryKey).get(row);
    }
}
