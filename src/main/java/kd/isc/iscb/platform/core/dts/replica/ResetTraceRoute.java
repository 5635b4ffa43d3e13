/*
 * Handles reset_trace mode for any entity. It skips reference remapping and suffixing, copies the
 * record, overwrites four trace fields with values from resetInfo, keeps the source id and always
 * reports the result as changed.
 */
package kd.isc.iscb.platform.core.dts.replica;

import java.util.Map;

public class ResetTraceRoute extends DefaultRoute {

    private final Map<String, Object> resetInfo;

    public ResetTraceRoute(final String entity, final Map<String, Object> data, final RouteMapping route,
            final String suffix,
            final Map<String, Object> resetInfo) {
        super(entity, data, route, suffix, true);
        this.resetInfo = resetInfo;
    }

    @Override
    public ConvertResult convert() {
        final Map<String, Object> data = copyMap();
        // isv
        data.put("isv", this.resetInfo.get("isv"));
        // 保密层级
        data.put("protect_level", this.resetInfo.get("protect_level"));
        // 源账套
        data.put("source_tenant", this.resetInfo.get("source_tenant"));
        // 源跟踪号
        data.put("source_trace", this.resetInfo.get("source_trace"));
        setBillId(data);
        return new ConvertResult(true, data);
    }

    @Override
    protected void setBillId(final Map<String, Object> data) {
        data.put("id", this.srcId);
    }

}
