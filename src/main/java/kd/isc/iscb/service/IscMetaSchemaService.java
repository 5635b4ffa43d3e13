package kd.isc.iscb.service;

import java.util.List;
import java.util.Map;

public interface IscMetaSchemaService {


	/**
	 * Same signatures as in ISCDataCopyService, where syncMetaData is deprecated.
	 */
	Object syncMetaData(String appId, String dbTable, String schemaNumber);

	Object callService(String system, String serviceName, Map<String, Object> kv,String appId);

	Object callServiceX(String appId, String requestMethod, String serviceUrl,Map<String, Object> params, String schemaNumber);

	/**
	 * Entity and table queries come in two forms: by appId plus a name, or by one schemaId.
	 */
	List<Map<String, Object>> executeEntityQuery(String appId, String entityNumber,String selectFields,
												 List<Map<String, Object>> filterConditions, List<Map<String,String>> sorters);

	List<Map<String, Object>> executeEntityQuery(long schemaId, String selectFields,
												 List<Map<String,Object>> filterConditions, List<Map<String,String>> sorters);

	List<Map<String, Object>> executeTableQuery(String appId, String dbTable, String selectFields, List<Map<String, Object>> filterConditions, List<Map<String,String>> sorters);

	List<Map<String, Object>> executeTableQuery(long schemaId, String selectFields,
												List<Map<String,Object>> filterConditions, List<Map<String,String>> sorters);

	/**
	 * Unlike the other queries, this takes raw SQL and a params list with no appId or schema.
	 */
	List<Map<String, Object>> executeSqlQuery(String selectFields, String sql, List<Object> params, List<Integer> growIds);
}
