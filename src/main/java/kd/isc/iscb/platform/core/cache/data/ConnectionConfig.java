/*
 * Looks up a connection config record by its number, returning null when none matches.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;

public class ConnectionConfig {

    public static DynamicObject getByNumber(String number) {
        return Entities.byNumber("isc_connection_config", number);
    }
}
