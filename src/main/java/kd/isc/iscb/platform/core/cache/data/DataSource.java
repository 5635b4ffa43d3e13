/*
 * Loads a data source record by id and wraps it. A missing id fails with a localized
 * IscBizException, so a DataSource always holds a record. getDbLink reads the id of the linked
 * connection config as a long.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class DataSource {
    private final DynamicObject object;

    private DataSource(DynamicObject object) {
        this.object = object;
    }

    public static DataSource get(long id) {
        DynamicObject object = BusinessDataServiceHelper.loadSingle(id, "isc_data_source");
        if (object == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("根据id【%s】找不到数据源", "DataSource_0", "isc-iscb-platform"), id));
        }
        return new DataSource(object);
    }

    /**
     * The id of the data source's connection config, 0 when it has none.
     */
    public long getDbLink() {
        return D.l(object.get("dblink_id"));
    }
}
