/*
 * Forwards web API calls, selected by number, to WebApiDispatcher, passing the body and, in the
 * longer overloads, head and query parameters. The invoke overloads pass null as the real data
 * source number. The invokeWithRealDataSource overloads forward the caller's data source number
 * unchanged.
 */
package kd.isc.iscb;

import java.util.Map;

import kd.isc.iscb.platform.core.api.webapi.WebApiDispatcher;
import kd.isc.iscb.service.IscWebApiService;

public class IscWebApiServiceImpl implements IscWebApiService {

    @Override
    public Object invoke(String number, Map<String, Object> body) {
        // With no head or query parameters, the three-argument dispatcher form is used.
        return WebApiDispatcher.execute(number, body, null);
    }

    @Override
    public Object invoke(String number, Map<String, Object> body, Map<String, Object> head, Map<String, Object> queryParam) {
        return WebApiDispatcher.execute(number, body, head, queryParam, null);
    }

    @Override
    public Object invokeWithRealDataSource(String number, Map<String, Object> body, String realDataSourceNumber) {
        return WebApiDispatcher.execute(number, body, realDataSourceNumber);
    }

    @Override
    public Object invokeWithRealDataSource(String number, Map<String, Object> body, Map<String, Object> head, Map<String, Object> queryParam,
                                           String realDataSourceNumber) {
        return WebApiDispatcher.execute(number, body, head, queryParam, realDataSourceNumber);
    }

}
