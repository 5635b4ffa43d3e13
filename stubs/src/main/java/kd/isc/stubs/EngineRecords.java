/*
 * Part of the engine stand-ins: what an engine records (an execution, a task, an instance) is
 * kept as one JSON row of the host database, so a later call, even from another run, reads it
 * back.
 */
package kd.isc.stubs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.db.tx.TX;
import kd.bos.id.ID;

public class EngineRecords {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String kind;

    public EngineRecords(String kind) {
        this.kind = kind;
    }

    public long add(Map<String, Object> record) {
        long id = ID.genLongId();
        record.put("id", id);
        put(id, record);
        return id;
    }

    public void put(long id, Map<String, Object> record) {
        update("MERGE INTO T_STUB_ENGINE_RECORD (FID, FKIND, FDATA) KEY (FID) VALUES (?, ?, ?)", id, kind, json(record));
    }

    public Map<String, Object> get(long id) {
        try (Connection cn = TX.getConnection("stub", true);
             PreparedStatement ps = prepare(cn, "SELECT FDATA FROM T_STUB_ENGINE_RECORD WHERE FID = ? AND FKIND = ?", id, kind);
             ResultSet rs = ps.executeQuery()) {
            return rs.next() ? MAPPER.readValue(rs.getString(1), new TypeReference<Map<String, Object>>() { }) : null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public List<Map<String, Object>> all() {
        List<Map<String, Object>> records = new ArrayList<>();
        try (Connection cn = TX.getConnection("stub", true);
             PreparedStatement ps = prepare(cn, "SELECT FDATA FROM T_STUB_ENGINE_RECORD WHERE FKIND = ? ORDER BY FID", kind);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                records.add(MAPPER.readValue(rs.getString(1), new TypeReference<Map<String, Object>>() { }));
            }
            return records;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String json(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void update(String sql, Object... args) {
        try (Connection cn = TX.getConnection("stub", true);
             PreparedStatement ps = prepare(cn, sql, args)) {
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PreparedStatement prepare(Connection cn, String sql, Object... args) throws SQLException {
        try (PreparedStatement ddl = cn.prepareStatement("CREATE TABLE IF NOT EXISTS T_STUB_ENGINE_RECORD "
                + "(FID BIGINT PRIMARY KEY, FKIND VARCHAR(100), FDATA CLOB)")) {
            ddl.execute();
        }
        PreparedStatement ps = cn.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            ps.setObject(i + 1, args[i]);
        }
        return ps;
    }
}
