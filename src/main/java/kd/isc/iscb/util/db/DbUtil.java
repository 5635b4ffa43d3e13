/*
 * Runs SQL on a connection the caller owns. prepare binds parameters, executeList, executeRow and
 * executeScalar read results through value, which turns CLOBs into strings, and executeUpdate
 * returns the affected-row count. Statements and result sets are closed here; the connection is
 * only closed by close, which first commits or rolls back. Every SQLException leaves as an
 * unchecked exception through D.e. getObjectSize estimates how many UTF-8 bytes a row's text
 * takes.
 */
package kd.isc.iscb.util.db;

import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;

public class DbUtil {

    /**
     * Reads every row into memory; labels come from the metadata once and each DataRow copies
     * them.
     */
    public static List<DataRow> executeList(Connection cn, String sql, List<Object> values, List<Integer> types) {
        try (PreparedStatement ps = prepare(cn, sql, values, types); ResultSet rs = ps.executeQuery()) {
            List<DataRow> rows = new ArrayList<>();
            List<String> fields = fields(rs.getMetaData());
            while (rs.next()) {
                rows.add(readRow(rs, fields));
            }
            return rows;
        } catch (SQLException e) {
            throw D.e(e);
        }
    }

    /**
     * Reads the whole result through executeList and returns only the first row, or null when
     * there is none.
     */
    public static DataRow executeRow(Connection cn, String sql, List<Object> values, List<Integer> types) {
        List<DataRow> rows = executeList(cn, sql, values, types);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The first column of the first row; no rows and a null column value both give null.
     */
    public static Object executeScalar(Connection cn, String sql, List<Object> values, List<Integer> types) {
        try (PreparedStatement ps = prepare(cn, sql, values, types); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? value(rs, 1) : null;
        } catch (SQLException e) {
            throw D.e(e);
        }
    }

    public static int executeUpdate(Connection cn, String sql, List<Object> values, List<Integer> types) {
        try (PreparedStatement ps = prepare(cn, sql, values, types)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw D.e(e);
        }
    }

    /**
     * values and types run in parallel: value i binds to JDBC parameter i+1 with SQL type
     * types.get(i), so types must be at least as long as values. A null values list binds nothing,
     * and the statement comes back open for the caller to close.
     */
    public static PreparedStatement prepare(Connection cn, String sql, List<Object> values, List<Integer> types) throws SQLException {
        PreparedStatement ps = cn.prepareStatement(sql);
        for (int i = 0; values != null && i < values.size(); i++) {
            if (values.get(i) == null) {
                // setNull needs the SQL type, so types is read for null values too.
                ps.setNull(i + 1, types.get(i));
            } else {
                ps.setObject(i + 1, values.get(i), types.get(i));
            }
        }
        return ps;
    }

    /**
     * Labels rather than names, so aliases in the SQL become the field names; JDBC columns count
     * from 1.
     */
    public static List<String> fields(ResultSetMetaData meta) throws SQLException {
        List<String> fields = new ArrayList<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            fields.add(meta.getColumnLabel(i));
        }
        return fields;
    }

    public static DataRow readRow(ResultSet rs, List<String> fields) throws SQLException {
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = value(rs, i + 1);
        }
        return new DataRow(fields, values);
    }

    private static Object value(ResultSet rs, int index) throws SQLException {
        Object v = rs.getObject(index);
        // A CLOB is read in full while the result set is still open; Clob positions start at 1.
        return v instanceof Clob ? ((Clob) v).getSubString(1, (int) ((Clob) v).length()) : v;
    }

    /**
     * Closes without committing, so pending work on a non-auto-commit connection is rolled back.
     */
    public static void close(Connection cn) {
        close(cn, false);
    }

    /**
     * With commit true the work is committed, otherwise rolled back, before the connection closes.
     */
    public static void close(Connection cn, boolean commit) {
        if (cn == null) {
            return;
        }
        try {
            // In auto-commit mode each statement is already committed, so neither commit nor
            // rollback is called.
            if (!cn.getAutoCommit()) {
                if (commit) {
                    cn.commit();
                } else {
                    cn.rollback();
                }
            }
        } catch (SQLException e) {
            throw D.e(e);
        } finally {
            try {
                // Runs even when commit or rollback fails; an error from close itself is dropped
                // so it cannot hide that first failure.
                cn.close();
            } catch (SQLException e) {
                // already closed
            }
        }
    }

    public static void close(ObjectReader<?> reader) {
        if (reader != null) {
            reader.close();
        }
    }

    public static long calcBytes(DataRow row) {
        // Measures the row through toMap, so the lower-cased labels count alongside the values.
        return getObjectSize(row.toMap());
    }

    /**
     * The size of a value as its text would take in UTF-8; maps and collections add up their parts.
     */
    public static long getObjectSize(Object value) {
        // Null counts as zero and map keys count as well as values: {"id": 12} is 2 + 2 = 4 bytes.
        if (value == null) {
            return 0;
        }
        if (value instanceof Map) {
            long size = 0;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                size += getObjectSize(e.getKey()) + getObjectSize(e.getValue());
            }
            return size;
        }
        if (value instanceof Collection) {
            long size = 0;
            for (Object v : (Collection<?>) value) {
                size += getObjectSize(v);
            }
            return size;
        }
        if (value instanceof byte[]) {
            // Byte arrays count their raw length, not a text form.
            return ((byte[]) value).length;
        }
        // Anything else counts its toString in UTF-8, so each Chinese character counts 3 bytes.
        return value.toString().getBytes(StandardCharsets.UTF_8).length;
    }
}
