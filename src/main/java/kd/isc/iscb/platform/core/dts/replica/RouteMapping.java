/*
 * Shared lookup from source id to target id, kept per entity. Routes fill it as records are
 * converted, and later routes read it to redirect references, so a record must be converted after
 * the records it references. Concurrent maps let routes share one instance across threads.
 */
package kd.isc.iscb.platform.core.dts.replica;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.util.dt.D;

public class RouteMapping {

    private final Map<String, Map<Object, Object>> route = new ConcurrentHashMap<>();

    public void addRoute(final String entity, final Object srcId, final Object tarId) {
        if (srcId == null || tarId == null) {
            return;
        }
        // Rejected targets are never stored, so getTargetValue returns null for them and the
        // reference keeps its source id.
        if (tarId instanceof String && D.s(tarId) == null) {
            return;
        }
        if (tarId instanceof Long && D.l(tarId) == 0) {
            return;
        }
        final Map<Object, Object> mapping = this.route.computeIfAbsent(entity,
                k -> new ConcurrentHashMap<>());
        mapping.put(srcId, tarId);
    }

    public Object getTargetValue(final String entity, final Object srcId) {
        final Map<Object, Object> mapping = this.route.get(entity);
        if (mapping == null) {
            return null;
        }
        // Keys compare with equals, so callers must pass the id in the same type it was stored
        // with.
        return mapping.get(srcId);
    }

    public boolean hasRoute() {
        return !this.route.isEmpty();
    }

    public Map<Object, Object> getDataSourceMapping() {
        // Returns the live inner map when one exists, and otherwise an empty map that cannot be
        // modified.
        return this.route.getOrDefault("isc_data_source", Collections.emptyMap());
    }
}
