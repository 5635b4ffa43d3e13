/*
 * Wraps a service flow record found by number, or gives null when none matches; getReleasedFlowId
 * reads released_id as a long.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;

public class ServiceFlow {
    private final DynamicObject object;

    private ServiceFlow(DynamicObject object) {
        this.object = object;
    }

    public static ServiceFlow getSchema(String number) {
        DynamicObject object = Entities.byNumber("isc_service_flow", number);
        return object == null ? null : new ServiceFlow(object);
    }

    public long getReleasedFlowId() {
        return D.l(object.get("released_id"));
    }
}
