/*
 * Part of the host stand-in: keeps data objects in the tables their metadata names (created when
 * missing) over TX's JDBC connection, so raw SQL and the ORM see the same rows. bos_objecttype is
 * filled from the metadata files.
 */
package kd.bos.orm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.id.ID;

public class OrmStore {
    private static final Set<String> CREATED = ConcurrentHashMap.newKeySet();

    public static List<DynamicObject> query(MainEntityType type, String where, List<Object> params) {
        try (Connection cn = connect(type)) {
            List<DynamicObject> result = new ArrayList<>();
            for (Map<String, Object> row : select(cn, "SELECT * FROM " + type.getAlias() + " WHERE " + where, params)) {
                DynamicObject obj = new DynamicObject(type);
                read(cn, type, obj, row);
                result.add(obj);
            }
            return result;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void save(DynamicObject obj) {
        MainEntityType type = (MainEntityType) obj.getDataEntityType();
        try (Connection cn = connect(type)) {
            write(cn, type, obj, null, 0);
            cn.commit();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Connection connect(MainEntityType type) throws SQLException {
        Connection cn = TX.getConnection("ORM", false);
        String key = System.getProperty("kd.bos.db.url", TX.DEFAULT_URL) + "#" + type.getName();
        if (!CREATED.contains(key)) {
            create(cn, type, false);
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp) {
                    create(cn, ((EntryProp) p).getItemType(), true);
                }
            }
            cn.commit();
            CREATED.add(key);
            if ("bos_objecttype".equals(type.getName())) {
                fillObjectTypes(cn, type);
            }
        }
        return cn;
    }

    private static void create(Connection cn, EntryType type, boolean entry) throws SQLException {
        StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(type.getAlias()).append(" (");
        DynamicProperty pk = type.getPrimaryKey();
        ddl.append(pk.getAlias()).append(pk instanceof LongProp ? " BIGINT" : " VARCHAR(100)").append(" PRIMARY KEY");
        if (entry) {
            ddl.append(", FID BIGINT");
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp != pk && !(dp instanceof EntryProp)) {
                ddl.append(", ").append(dp.getAlias()).append(' ').append(sqlType(dp));
            }
        }
        try (PreparedStatement ps = cn.prepareStatement(ddl.append(')').toString())) {
            ps.execute();
        }
    }

    private static String sqlType(DynamicProperty p) {
        switch (p.getType()) {
            case "long":
                return "BIGINT";
            case "int":
                return "INT";
            case "boolean":
                return "BOOLEAN";
            case "datetime":
                return "TIMESTAMP";
            case "decimal":
                return "DECIMAL(23,10)";
            case "text":
            case "mulbasedata":
                return "VARCHAR(1000000)";
            case "basedata":
            case "itemclass":
                return ((BasedataProp) p).getRefIdProp() instanceof LongProp ? "BIGINT" : "VARCHAR(100)";
            default:
                return "VARCHAR(1000)";
        }
    }

    private static void fillObjectTypes(Connection cn, MainEntityType type) throws SQLException {
        for (String entity : EntityMetadataCache.getEntityNames()) {
            update(cn, "MERGE INTO " + type.getAlias() + " (FID, FNUMBER, FNAME) KEY (FID) VALUES (?, ?, ?)",
                    List.of(entity, entity, String.valueOf(EntityMetadataCache.getDataEntityType(entity).getCaption())));
        }
        cn.commit();
    }

    private static void write(Connection cn, EntryType type, DynamicObject obj, Object parentId, int seq) throws SQLException {
        DynamicProperty pk = type.getPrimaryKey();
        Object id = obj.getPkValue();
        if (id == null || Long.valueOf(0L).equals(id) || "".equals(id)) {
            id = pk instanceof LongProp ? (Object) ID.genLongId() : ID.genStringId();
            obj.set(pk.getName(), id);
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (parentId != null) {
            columns.add("FID");
            values.add(parentId);
            obj.set("seq", seq);
        }
        List<EntryProp> entries = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp instanceof EntryProp) {
                entries.add((EntryProp) dp);
                continue;
            }
            columns.add(dp.getAlias());
            values.add(columnValue(obj, dp));
        }
        update(cn, "MERGE INTO " + type.getAlias() + " (" + String.join(",", columns) + ") KEY (" + pk.getAlias() + ") VALUES ("
                + String.join(",", Collections.nCopies(columns.size(), "?")) + ")", values);
        for (EntryProp entry : entries) {
            EntryType item = entry.getItemType();
            update(cn, "DELETE FROM " + item.getAlias() + " WHERE FID = ?", List.of(id));
            int i = 0;
            for (DynamicObject row : obj.getDynamicObjectCollection(entry.getName())) {
                write(cn, item, row, id, ++i);
            }
        }
    }

    private static Object columnValue(DynamicObject obj, DynamicProperty p) {
        if (p instanceof BasedataProp) {
            return obj.get(((BasedataProp) p).getRefIdPropName());
        }
        if (p instanceof MulBasedataProp) {
            List<String> ids = new ArrayList<>();
            for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                Object ref = row.get(MulBasedataProp.BASEDATA + "_id");
                if (ref != null) {
                    ids.add(String.valueOf(ref));
                }
            }
            return String.join(",", ids);
        }
        Object v = obj.get(p.getName());
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if ("string".equals(p.getType()) || "text".equals(p.getType())) {
            return v == null ? null : v.toString();
        }
        return v;
    }

    private static void read(Connection cn, EntryType type, DynamicObject obj, Map<String, Object> row) throws SQLException {
        Object id = row.get(type.getPrimaryKey().getAlias());
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp instanceof EntryProp) {
                EntryType item = ((EntryProp) dp).getItemType();
                for (Map<String, Object> r : select(cn, "SELECT * FROM " + item.getAlias() + " WHERE FID = ? ORDER BY FSEQ", List.of(id))) {
                    read(cn, item, obj.getDynamicObjectCollection(dp.getName()).addNew(), r);
                }
            } else if (dp instanceof MulBasedataProp) {
                String ids = (String) row.get(dp.getAlias());
                boolean isLong = ((MulBasedataProp) dp).getComplexType().getPrimaryKey() instanceof LongProp;
                for (String ref : ids == null || ids.isEmpty() ? new String[0] : ids.split(",")) {
                    obj.getDynamicObjectCollection(dp.getName()).addNew().set(MulBasedataProp.BASEDATA, isLong ? (Object) Long.valueOf(ref) : ref);
                }
            } else {
                obj.set(dp.getName(), row.get(dp.getAlias()));
            }
        }
    }

    private static List<Map<String, Object>> select(Connection cn, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = prepare(cn, sql, params); ResultSet rs = ps.executeQuery()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new java.util.HashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i).toUpperCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        }
    }

    private static void update(Connection cn, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = prepare(cn, sql, params)) {
            ps.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection cn, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = cn.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }
}
