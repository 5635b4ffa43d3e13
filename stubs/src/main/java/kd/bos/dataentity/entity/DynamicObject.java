/*
 * Stand-in for the host platform's data object: property values by name, typed by its entity
 * type. A basedata property is read through the id under its ref-id property and loaded on
 * demand; entries and multi-basedata properties are collections of row objects.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject {
    private final IDataEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(IDataEntityType type) {
        this.type = type;
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p instanceof BasedataProp) {
            return getBasedata((BasedataProp) p);
        }
        if (p instanceof EntryProp) {
            return values.computeIfAbsent(name, k -> new DynamicObjectCollection(((EntryProp) p).getItemType()));
        }
        if (p instanceof MulBasedataProp) {
            return values.computeIfAbsent(name, k -> new DynamicObjectCollection(((MulBasedataProp) p).getRowType()));
        }
        return values.get(name);
    }

    private DynamicObject getBasedata(BasedataProp p) {
        Object id = values.get(p.getRefIdPropName());
        Object cached = values.get(p.getName());
        if (id == null || (id instanceof String && ((String) id).trim().isEmpty()) || Long.valueOf(0L).equals(id)) {
            return null;
        }
        if (cached instanceof DynamicObject && String.valueOf(id).equals(String.valueOf(((DynamicObject) cached).getPkValue()))) {
            return (DynamicObject) cached;
        }
        String entity = p instanceof ItemClassProp ? (String) values.get(((ItemClassProp) p).getTypePropName()) : p.getBaseEntityId();
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(id, entity);
        values.put(p.getName(), loaded);
        return loaded;
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p instanceof BasedataProp) {
            BasedataProp bp = (BasedataProp) p;
            values.put(bp.getRefIdPropName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            values.put(name, value instanceof DynamicObject ? value : null);
        } else {
            values.put(name, value);
        }
    }

    public Object getPkValue() {
        return values.get(type.getPrimaryKey().getName());
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        return v instanceof Number ? ((Number) v).longValue() : v == null || v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
