package kd.isc.iscb.platform.core.connector.self;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Runs a bill operation on a stored bill: save, or a move of its status (submit to B, audit to C,
 * unsubmit and unaudit back to A).
 */
public class ExecutionData {

    public static void execute(DynamicObject bill, String operation) {
        if (bill == null) {
            throw new IscBizException(ResManager.loadKDString("单据不存在", "ExecutionData_0", "isc-iscb-platform"));
        }
        String status;
        switch (operation) {
            case "save":
                status = null;
                break;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unsubmit":
            case "unaudit":
                status = "A";
                break;
            default:
                throw new IscBizException(String.format(ResManager.loadKDString("不支持的操作：%s", "ExecutionData_1", "isc-iscb-platform"), operation));
        }
        if (status != null) {
            bill.set("billstatus", status);
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }
}
