/*
 * Stand-in for the host platform's transaction and connection service: one JDBC URL, from the
 * system property kd.bos.db.url (default: an H2 file database under target/).
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class TX {
    public static final String DEFAULT_URL = "jdbc:h2:./target/isc-host;AUTO_SERVER=TRUE";

    public static Connection getConnection(String route, boolean readOnly) {
        try {
            Connection cn = DriverManager.getConnection(System.getProperty("kd.bos.db.url", DEFAULT_URL), "sa", "");
            cn.setAutoCommit(readOnly);
            return cn;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
