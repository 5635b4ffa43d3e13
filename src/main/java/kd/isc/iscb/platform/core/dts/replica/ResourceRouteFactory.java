/*
 * Picks the route for one record from its $entityname and the mode string, so callers only see
 * ResourceRoute.
 */
package kd.isc.iscb.platform.core.dts.replica;

import java.util.Map;

import kd.isc.iscb.util.dt.D;

public class ResourceRouteFactory {

    private static final String ENTITY = "$entityname";

    private ResourceRouteFactory() {
    }

    public static ResourceRoute getHandler(final Map<String, Object> data, final RouteMapping route,
            final String mode, final String suffix, final Map<String, Object> resetInfo, final boolean autoSuffix) {
        final String entity = D.s(data.get(ENTITY));
        // reset_trace is checked first, so it applies to every entity, including metadata schemas
        // and data sources. Those two entities ignore cover mode and autoSuffix. Any mode string
        // other than cover falls through to DefaultRoute with the given autoSuffix.
        if (ConvertMode.reset_trace.name().equals(mode)) {
            return new ResetTraceRoute(entity, data, route, suffix, resetInfo);
        }
        if ("isc_metadata_schema".equals(entity)) {
            return new MetaSchemaRoute(data, route, suffix);
        }
        else if ("isc_data_source".equals(entity)) {
            return new DataSourceRoute(data, route, suffix);
        }
        else {
            if (ConvertMode.cover.name().equals(mode)) {
                return new CoverRoute(entity, data, route, suffix);
            }
            else {
                return new DefaultRoute(entity, data, route, suffix, autoSuffix);
            }

        }
    }
}
