/*
 * Stand-in for the web API dispatcher: a call is recorded with the API number, its body, head,
 * query and data source, and answered with that record.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.util.HashMap;
import java.util.Map;

import kd.isc.stubs.EngineRecords;

public class WebApiDispatcher {
    private static final EngineRecords CALLS = new EngineRecords("web_api");

    public static Object execute(String number, Map<String, Object> body, String dataSource) {
        return execute(number, body, null, null, dataSource);
    }

    public static Object execute(String number, Map<String, Object> body, Map<String, Object> head, Map<String, Object> query,
            String dataSource) {
        Map<String, Object> call = new HashMap<>();
        call.put("api", number);
        call.put("body", body);
        call.put("head", head);
        call.put("query", query);
        call.put("data_source", dataSource);
        CALLS.add(call);
        return call;
    }
}
