/*
 * Base for a connection of a stored config: it keeps the factory that created it and the config
 * record. It throttles visits through flow control keyed by the config number, so all wrappers of
 * one config share one limit. SQL queries fail unless a subclass supports them, and close releases
 * nothing here.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.SimpleFC;

/**
 * One open connection of a stored connection config.
 */
public class ConnectionWrapper implements AutoCloseable {
    private final ConnectionFactory factory;
    private final DynamicObject cfg;

    public ConnectionWrapper(ConnectionFactory factory, DynamicObject cfg) {
        this.factory = factory;
        this.cfg = cfg;
    }

    public ConnectionFactory getFactory() {
        return factory;
    }

    public DynamicObject getConfig() {
        return cfg;
    }

    /**
     * Waits while the connection is at its visit limit (the flow control keyed by its number).
     */
    public void ensureFluidControl() {
        // For example, config number c1 uses the key "connection:c1".
        SimpleFC.visitByKey("connection:" + cfg.getString("number"));
    }

    public ObjectReader<DataRow> executeQuery(String sql, List<Object> values, List<Integer> types) {
        // Types without SQL support fail here, naming the config number; JdbcConnectionWrapper
        // overrides this.
        throw new IscBizException(String.format(ResManager.loadKDString("连接%s不支持SQL查询。", "ConnectionWrapper_0", "isc-iscb-platform"),
                cfg.getString("number")));
    }

    @Override
    public void close() {
    }
}
