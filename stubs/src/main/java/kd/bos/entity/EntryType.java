/*
 * Stand-in for the host platform's entry type: its table, primary key and properties. An entry
 * table also holds the parent id (FID) and the row number (FSEQ).
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryType implements IDataEntityType {
    private final String name;
    private final String table;
    private final DynamicProperty primaryKey;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public EntryType(String name, String table, DynamicProperty primaryKey) {
        this.name = name;
        this.table = table;
        this.primaryKey = primaryKey;
        addProperty(primaryKey);
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getAlias() {
        return table;
    }

    @Override
    public Collection<IDataEntityProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    @Override
    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }
}
