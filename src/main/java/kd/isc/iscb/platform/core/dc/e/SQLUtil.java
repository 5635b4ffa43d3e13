package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;
import java.util.TreeMap;

public class SQLUtil {

    /**
     * Adds a property path such as entry.field to the required properties: each step but the last
     * is a nested map.
     */
    @SuppressWarnings("unchecked")
    public static void addEntryProperty(Map<String, Object> requires, String[] path) {
        Map<String, Object> level = requires;
        for (int i = 0; i < path.length - 1; i++) {
            Object next = level.get(path[i]);
            if (!(next instanceof Map)) {
                next = new TreeMap<String, Object>();
                level.put(path[i], next);
            }
            level = (Map<String, Object>) next;
        }
        level.put(path[path.length - 1], 1);
    }
}
