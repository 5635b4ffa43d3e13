package kd.isc.iscb.service;

import java.util.List;
import java.util.Map;

public interface IscMetaSchemaService {


	/**
	 * Same signatures as in ISCDataCopyService, where syncMetaData is deprecated.
	 */
	Object syncMetaData(String dsNumber, String metaType, String fullName);

	Object callService(String dsNumber, String service, Map<String, Object> params,String proxy_user);

	Object callServiceX(String formalDataSource, String realDataSource, String service,Map<String, Object> params, String proxy_user);

	/**
	 * Entity and table queries come in two forms: by connection number plus a name, or by one
	 * meta schema id.
	 */
	List<Map<String, Object>> executeEntityQuery(String cn_number, String entity,String requireStr,
												 List<Map<String, Object>> filter, List<Map<String,String>> orderBy);

	List<Map<String, Object>> executeEntityQuery(long metaSchemaId, String requires,
												 List<Map<String,Object>> filter, List<Map<String,String>> orderBy);

	List<Map<String, Object>> executeTableQuery(String cn_number, String tableName, String requireStr, List<Map<String, Object>> filter, List<Map<String,String>> orderBy);

	List<Map<String, Object>> executeTableQuery(long metaSchemaId, String requires,
												List<Map<String,Object>> filter, List<Map<String,String>> orderBy);

	/**
	 * Unlike the other queries, this takes raw SQL with its values and their SQL types, and no
	 * entity, table or schema.
	 */
	List<Map<String, Object>> executeSqlQuery(String cn_number, String sql, List<Object> values, List<Integer> types);
}
