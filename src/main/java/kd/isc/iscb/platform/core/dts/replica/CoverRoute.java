/*
 * Route for cover mode. References are remapped as in DefaultRoute, but the record keeps its
 * source id and gets no name or number suffix.
 */
package kd.isc.iscb.platform.core.dts.replica;

import java.util.Map;

public class CoverRoute extends DefaultRoute {

    public CoverRoute(final String entity, final Map<String, Object> data, final RouteMapping route,
                      final String suffix) {
        super(entity, data, route, suffix, false);
    }

    /**
     * The source id is kept even when references changed, and no route is registered, so later
     * records that reference this one keep the same id.
     */
    @Override
    protected void setBillId(final Map<String, Object> data) {
        data.put("id", this.srcId);
    }

    @Override
    public void ensureUnique(final Map<String, Object> data) {
        // ignore
    }
}
