package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

final class Entities {
    private Entities() {
    }

    static DynamicObject byNumber(String entity, String number) {
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter[]{new QFilter("number", "=", number)});
    }
}
