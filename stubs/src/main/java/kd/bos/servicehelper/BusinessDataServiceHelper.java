/*
 * Stand-in for the host platform's business data service: new objects from metadata, loads by
 * primary key or filters through the ORM stand-in. Selected fields are not narrowed: a load
 * gives the whole object.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object value = ((DynamicProperty) p).getDefaultValue();
            if (value != null) {
                obj.set(p.getName(), value);
            }
        }
        return obj;
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject[] objects = load(new Object[]{pk}, EntityMetadataCache.getDataEntityType(entity));
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        // Always reads the store again and ignores the field list, unlike the platform, which
        // serves the object from its cache.
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        DynamicObject[] objects = load(entity, null, filters);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, filters);
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        boolean isLong = type.getPrimaryKey() instanceof LongProp;
        List<Object> ids = new ArrayList<>();
        for (Object pk : pks) {
            String s = pk == null ? "" : pk.toString().trim();
            if (!s.isEmpty()) {
                try {
                    ids.add(isLong ? (Object) Long.valueOf(s) : s);
                } catch (NumberFormatException e) {
                    // no row has such a key
                }
            }
        }
        return load(type.getName(), null, new QFilter[]{new QFilter("id", "in", ids)});
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<Object> params = new ArrayList<>();
        List<String> where = new ArrayList<>(Collections.singletonList("1 = 1"));
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            where.add(filter.toSql(type, params));
        }
        return OrmStore.query(type, String.join(" AND ", where) + " ORDER BY " + type.getPrimaryKey().getAlias(), params)
                .toArray(new DynamicObject[0]);
    }

}
