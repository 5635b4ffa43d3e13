/*
 * Switches a connector's enable flag on or off and saves the record at once.
 */
package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ConnectorUtil {

    public static void enable(DynamicObject connector) {
        setEnable(connector, true);
    }

    public static void disable(DynamicObject connector) {
        setEnable(connector, false);
    }

    private static void setEnable(DynamicObject connector, boolean enable) {
        connector.set("enable", enable);
        // The change is saved right away, so each call writes to storage.
        SaveServiceHelper.save(new DynamicObject[]{connector});
    }
}
