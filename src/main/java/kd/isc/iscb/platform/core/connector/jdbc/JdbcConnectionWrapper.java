/*
 * JDBC-backed connection whose database link opens on first use and is then reused by queries and
 * table lookups until close. Queries return a reader over a live result set, and the reader's
 * close closes the statement. Table lookups try the given name in three letter cases because
 * databases store identifiers differently.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * A database connection of a JDBC connection config: attr3 holds the JDBC URL, user and newpwd
 * the login.
 */
public class JdbcConnectionWrapper extends ConnectionWrapper {
    /**
     * Null until the first use; kept for the life of the wrapper.
     */
    private Connection connection;

    public JdbcConnectionWrapper(ConnectionFactory factory, DynamicObject cfg) {
        super(factory, cfg);
    }

    private Connection connection() {
        // Opens the database connection on the first call only; a login failure becomes an
        // IscBizException that carries the driver's message.
        if (connection == null) {
            DynamicObject cfg = getConfig();
            try {
                connection = DriverManager.getConnection(cfg.getString("attr3"), cfg.getString("user"), cfg.getString("newpwd"));
            } catch (SQLException e) {
                throw new IscBizException(String.format(ResManager.loadKDString("数据库连接失败，原因是：%s", "JdbcConnectionWrapper_0",
                        "isc-iscb-platform"), e.getMessage()), e);
            }
        }
        return connection;
    }

    public void test() {
        // Testing just forces the connection to open, so a bad URL or login shows up as its
        // exception.
        connection();
    }

    @Override
    public ObjectReader<DataRow> executeQuery(String sql, List<Object> values, List<Integer> types) {
        // Each query counts against the config's visit limit before it runs.
        ensureFluidControl();
        try {
            PreparedStatement ps = DbUtil.prepare(connection(), sql, values, types);
            ResultSet rs = ps.executeQuery();
            // Column names are read once, up front, and reused for every row.
            List<String> fields = DbUtil.fields(rs.getMetaData());
            return new ObjectReader<DataRow>() {
                @Override
                public DataRow read() {
                    try {
                        // Returns null after the last row, which ends the reading.
                        return rs.next() ? DbUtil.readRow(rs, fields) : null;
                    } catch (SQLException e) {
                        throw new IscBizException(e);
                    }
                }

                @Override
                public void close() {
                    try {
                        // Closing the statement also closes its result set, as JDBC requires, so a
                        // reader should always be closed.
                        ps.close();
                    } catch (SQLException e) {
                        throw new IscBizException(e);
                    }
                }
            };
        } catch (SQLException e) {
            throw new IscBizException(e);
        }
    }

    public Table getTable(String tableName) {
        try {
            DatabaseMetaData meta = connection().getMetaData();
            // The name is tried as given, then upper case, then lower case, and the first spelling
            // with columns wins. For example, "orders" on a database storing upper case finds
            // nothing, then "ORDERS" finds columns, and the Table is named ORDERS.
            for (String name : new String[]{tableName, tableName.toUpperCase(), tableName.toLowerCase()}) {
                List<Column> columns = new ArrayList<>();
                try (ResultSet rs = meta.getColumns(null, null, name, null)) {
                    while (rs.next()) {
                        columns.add(new Column(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE")));
                    }
                }
                if (!columns.isEmpty()) {
                    return new Table(name, columns);
                }
            }
        } catch (SQLException e) {
            throw new IscBizException(e);
        }
        // Reached only when none of the three spellings has any columns.
        throw new IscBizException(String.format(ResManager.loadKDString("数据库中不存在表%s", "JdbcConnectionWrapper_1", "isc-iscb-platform"), tableName));
    }

    @Override
    public void close() {
        // Only the lazily opened connection is closed; it may still be null if the wrapper was
        // never used.
        DbUtil.close(connection, true);
    }
}
