/*
 * Holds what a route's convert returns: the record map to persist and the route's changed flag,
 * which tells the caller whether ids were remapped.
 */
package kd.isc.iscb.platform.core.dts.replica;

import java.util.Map;

public class ConvertResult {
    private final boolean isChanged;

    private final Map<String, Object> data;

    public ConvertResult(boolean isChanged, Map<String, Object> data) {
        this.isChanged = isChanged;
        this.data = data;
    }

    public boolean isChanged() {
        return isChanged;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
