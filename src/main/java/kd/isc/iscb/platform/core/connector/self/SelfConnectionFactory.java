package kd.isc.iscb.platform.core.connector.self;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

/**
 * Connections to this host's own entities, which are queried through the ORM.
 */
public class SelfConnectionFactory implements ConnectionFactory {
    @Override
    public ConnectionWrapper create(DynamicObject cfg) {
        return new ConnectionWrapper(this, cfg);
    }

    @Override
    public void test(ConnectionWrapper cn) {
        cn.ensureFluidControl();
    }
}
