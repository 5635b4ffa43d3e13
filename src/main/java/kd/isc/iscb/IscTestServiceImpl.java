/*
 * Implements a demo-oriented test service whose methods share no state and can be called in any
 * order. Its methods trim a city name at '市', read the current account id from the request
 * context, run a named operation on an isc_demo_ record loaded by id, stamp fixed values onto a
 * caller's map, import a schema from a url, and join argument arrays with commas.
 */
package kd.isc.iscb;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.self.ExecutionData;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.service.IscTestService;
import kd.isc.iscb.util.except.IscBizException;

public class IscTestServiceImpl implements IscTestService {
    @Override
    public String getCityName(String fullName){
        // Cuts at the first '市', so "杭州市西湖区" gives "杭州"; a name without '市' is returned whole.
        int end = fullName.indexOf('市');
        return end < 0 ? fullName : fullName.substring(0, end);
    }

    public String getCurrentAccountId(){
        return RequestContext.get().getAccountId();
    }

    /**
     * 只能操作demo的数据
     */
    @Override
    public void executeOperation(String entity, Object id, String operation){
        // Only entity names starting with isc_demo_ pass, but a null entity skips this check
        // entirely.
        if(entity != null && !entity.startsWith("isc_demo_")) {
            throw new IscBizException(String.format(ResManager.loadKDString("只能操作集成云demo单据，无法识别%s", "IscTestServiceImpl_0", "isc-api-msservice"), entity));
        }
        if (id == null) {
            throw new IscBizException(ResManager.loadKDString("单据id不能为空", "IscTestServiceImpl_1", "isc-api-msservice"));
        }
        // The record is loaded by id, and ExecutionData then runs the named operation on it.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(id, entity);
        ExecutionData.execute(object, operation);
    }

    public Map<String, Object> targetHandle(Map<String, Object> param){
        // The caller's map is changed in place and returned, so any existing id or type is
        // overwritten.
        param.put("id", "IDFORDEMOTEST");
        param.put("type", "NOP");
        return param;
    }

    @Override
    public void importSchema(String url) throws Exception {
        // The single url is wrapped in a one-element list and imported under isc_service_flow.
        ImportDynamicObject.importSchemas(Collections.singletonList(url), "isc_service_flow");
    }

    public String getDate(Timestamp t, Object[] args){
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("getDate成功了，时间：", "IscTestServiceImpl_2", "isc-api-msservice")).append(t)
                .append(ResManager.loadKDString("参数：", "IscTestServiceImpl_3", "isc-api-msservice"));
        int i = 0;
        for(Object arg : args){
            sb.append(arg);
            // Adds a comma after every element but the last, so for {a, b, c} i runs 0, 1, 2 and
            // the result ends "a,b,c".
            if(i++ < args.length - 1){
                sb.append(',');
            }
        }
        return sb.toString();
    }

    public String getArgs(String[] args){
        StringBuilder sb = new StringBuilder();
        for(Object arg : args){
            // Adds a comma only once the builder holds text, so {"x", "y"} gives "x,y", while an
            // empty first element leaves no leading comma.
            if(sb.length() > 0){
                sb.append(',');
            }
            sb.append(arg);
        }
        return sb.toString();
    }
}
