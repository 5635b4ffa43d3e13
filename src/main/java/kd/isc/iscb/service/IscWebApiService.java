package kd.isc.iscb.service;

import java.util.Map;

public interface IscWebApiService {
	
	Object invoke(String method,Map<String, Object> headerMap);
	
	/**
	 * Short overloads take only headers; longer ones add separate query and body maps, and the
	 * RealDataSource ones a ds name.
	 */
	Object invoke(String method,Map<String, Object> headerMap,Map<String, Object> queryParam,Map<String, Object> bodyParam);

	Object invokeWithRealDataSource(String method, Map<String, Object> headerMap, String ds);

	Object invokeWithRealDataSource(String method,Map<String, Object> headerMap,Map<String, Object> queryParam,Map<String, Object> bodyParam, String ds);
}
