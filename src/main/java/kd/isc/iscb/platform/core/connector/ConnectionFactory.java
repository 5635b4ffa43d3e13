package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Opens connections of one type from their stored config; loading a factory registers the script
 * functions of its type.
 */
public interface ConnectionFactory {
    ConnectionWrapper create(DynamicObject cfg);

    void test(ConnectionWrapper cn);
}
