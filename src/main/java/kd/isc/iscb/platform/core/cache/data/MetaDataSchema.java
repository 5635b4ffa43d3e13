/*
 * Loads a metadata schema record by id and returns it as loaded.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MetaDataSchema {

    public static DynamicObject get(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "isc_metadata_schema");
    }
}
