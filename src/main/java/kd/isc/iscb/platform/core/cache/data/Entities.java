package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The stored record of an entity that has the given number.
 */
public final class Entities {
    private Entities() {
    }

    public static DynamicObject byNumber(String entity, String number) {
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter[]{new QFilter("number", "=", number)});
    }
}
