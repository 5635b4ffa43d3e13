/*
 * Converts a data source record. If the route mapping already holds a target for its source id,
 * the imported content is dropped and the existing target record is loaded instead. Otherwise the
 * imported map is returned as it is, with no new id, no suffix and no route registration.
 */
package kd.isc.iscb.platform.core.dts.replica;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;

public class DataSourceRoute extends DefaultRoute {
    public DataSourceRoute(final Map<String, Object> data, final RouteMapping route, final String suffix) {
        super("isc_data_source", data, route, suffix, true);
    }

    @Override
    public ConvertResult convert() {
        final Object tar = this.route.getTargetValue("isc_data_source", this.srcId);
        Map<String, Object> result;
        if (tar != null) {
            this.changed = true;
            result = loadDataSource(D.l(tar));
        }
        else {
            result = this._data;
        }

        return new ConvertResult(this.changed, result);
    }

    private Map<String, Object> loadDataSource(final long tar) {
        final DynamicObject ds = BusinessDataServiceHelper.loadSingle(tar, "isc_data_source");
        final Map<String, Object> data = DynamicObjectUtil.object2Map(ds);
        // The loaded record takes over the import markers of the incoming map, so later steps
        // still see its entity name and reference flag.
        data.put("$entityname", this._data.get("$entityname"));
        data.put("$isref", this._data.get("$isref"));
        return data;
    }

    @Override
    public void ensureUnique(final Map<String, Object> data) {
        // ignore
    }
}
