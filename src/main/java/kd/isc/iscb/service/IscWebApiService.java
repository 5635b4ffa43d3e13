package kd.isc.iscb.service;

import java.util.Map;

public interface IscWebApiService {
	
	Object invoke(String number,Map<String, Object> body);
	
	/**
	 * Short overloads take only the body; longer ones add separate head and query maps, and the
	 * RealDataSource ones a data source number.
	 */
	Object invoke(String number,Map<String, Object> body,Map<String, Object> head,Map<String, Object> queryParam);

	Object invokeWithRealDataSource(String number, Map<String, Object> body, String realDataSourceNumber);

	Object invokeWithRealDataSource(String number,Map<String, Object> body,Map<String, Object> head,Map<String, Object> queryParam, String realDataSourceNumber);
}
