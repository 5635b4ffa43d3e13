/*
 * Makes JDBC connections from their config; testing waits on flow control and then opens the
 * database connection.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

public class JdbcConnectionFactory implements ConnectionFactory {
    @Override
    public ConnectionWrapper create(DynamicObject cfg) {
        return new JdbcConnectionWrapper(this, cfg);
    }

    @Override
    public void test(ConnectionWrapper cn) {
        // Testing opens a real database connection, so it counts against the config's visit limit
        // first.
        cn.ensureFluidControl();
        ((JdbcConnectionWrapper) cn).test();
    }
}
