/*
 * Resolves a data copy trigger by number through TriggerRouter, which loads the record by number
 * only when it is not already cached. A missing trigger raises a localized IscBizException, so
 * callers never receive null.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.mq.TriggerRouter;
import kd.isc.iscb.util.except.IscBizException;

public class DataCopyTrigger {

    /**
     * Read through the router's cache of triggers.
     */
    public static DynamicObject getByNumber(String number) {
        DynamicObject trigger = TriggerRouter.getTrigger(number, () -> Entities.byNumber("isc_data_copy_trigger", number));
        if (trigger == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("未找到编码为%s的启动方案。", "DataCopyTrigger_0", "isc-iscb-platform"), number));
        }
        return trigger;
    }
}
