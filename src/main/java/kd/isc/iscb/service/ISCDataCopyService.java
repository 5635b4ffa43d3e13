package kd.isc.iscb.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Overloads of execute and start differ only by the extra params map; the X variants take
 * DynamicObject arrays where the plain ones take lists of maps.
 */
public interface ISCDataCopyService {

	Map<String, Object> execute(String trigger_number, Map<String, Object> params, Map<String, Object> callback);

	Map<String, Object> start(String trigger_number, Map<String, Object> params, Map<String, Object> callback);

	Map<String, Object> execute(String trigger_number, Map<String, Object> callback);

	Map<String, Object> start(String trigger_number, Map<String, Object> callback);

	List<Map<String, Object>> executeBatch(List<Map<String, Object>> triggers);

	List<Map<String, Object>> startBatch(List<Map<String, Object>> triggers);

	/**
	 * These take one callback map for the whole batch and return a single map, while executeBatch
	 * and startBatch return a list.
	 */
	Map<String, Object> executeBatchCallBackOnce(List<Map<String, Object>> triggers, Map<String, Object> callback);

	Map<String, Object> startBatchCallBackOnce(List<Map<String, Object>> triggers, Map<String, Object> callback);

	/**
	 * State is read by execution number here, by execution id below, or for a list of numbers at
	 * once.
	 */
	Map<String, Object> getExecutionState(String execution_number);

	Map<String, Object> getExecutionStateById(long executionId);

	List<Map<String, Object>> getExecutionStateList(List<String> executions);

	Map<String, Object> pull(String trigger_number, Map<String, Object> filter_params);

	Map<String, Object> pullAndTranslate(String trigger_number, Map<String, Object> filter_params);

	Map<String, Object> translate(String trigger_number, List<Map<String, Object>> src_data);

	Map<String, Object> translateX(String trigger_number, DynamicObject[] objects);

	Map<String, Object> push(String trigger_number, List<Map<String, Object>> dataSet);

	Map<String, Object> pushX(String trigger_number, DynamicObject[] objects);

	Map<String, Object> submit(String trigger_number, List<Map<String, Object>> dataSet, Map<String, Object> callback);

	Map<String, Object> submitX(String trigger_number, DynamicObject[] objects, Map<String, Object> callback);

	Map<String, Object> lookupTargetOid(String src_oid, String src_cn_number, String src_table,
			String target_cn_number, String tar_table);

	Map<String, Object> findLastLog(String cn_number, String table_name, String oid);

	Map<String, Object> queryExecutionLogs(String executionId, int limit);

	Map<String, Object> retryLog(String logId);

	Map<String, Object> findMappingValue(String ruleNumber, String value, int direction);

	Map<String, Object> callExtendService(Map<String, Object> param);

	Map<String, Object> syncExecute(String trigger_number, Map<String, Object> filter_params);

	//事件触发 处理惯例配置
	DynamicObject getConnInfoByTriggerNumber(String trigger_number, boolean isSrc);

	@Deprecated
	Object callFacadeService(String cn_number, String service, Map<String, Object>params);

	Map<String, Object> testConnection(String connNumber);

	void refreshConnectionCache();

	Map<String, Object> deployConnection(Map<String,Object> connection);

	/**
	 * These take the execution id, unlike the execution number of getExecutionState.
	 */
	Map<String, Object> redoExecution(long id);

	Map<String, Object> cancelExecution(long id);

	/**
	 * 根据元数据流程pull 取数
	 */
	@Deprecated
	List<Map<String, Object>> pullBySchema(String schema, Map<String, Object> filter, long limit);

	/**
	 * Like pullBySchema, these schema variants are deprecated and return lists of maps rather than
	 * one map.
	 */
	@Deprecated
	List<Map<String, Object>> transferBySchema(String schema, List<Map<String, Object>> list);

	@Deprecated
	List<Map<String, Object>> pushBySchema(String schema, List<Map<String, Object>> list);

	@Deprecated
	List<Map<String, Object>> executeBySchema(String schema, Map<String, Object> filter);

	Object callService(String cn_number, String service, Map<String, Object> params, String proxyUser);


	Object executeQuerySQL(String cn_number, String sql,List<Object> values,List<Integer> types,long limit);

	@Deprecated
	Object syncMetaData(String dsNumber, String metaType, String fullName);


	/**
	 * These variants add a real data source and target to execute, submit and synchronous execute.
	 */
	Map<String, Object> executeWithRealDataSource(String trigger_number, Map<String, Object> params, String realDataSource, String realDataTarget);


	Map<String, Object> submitWithRealDataSource(String trigger_number, List<Map<String, Object>> data, String realDataSource, String realDataTarget);


	/**
	 * 同步执行并返回结果
	 */
	Map<String, Object> synExecuteWithRealDataSource(String trigger_number, Map<String, Object> params, String realDataSource, String realDataTarget);


	/**
	 * Both return nothing, so a caller gets no result to check.
	 */
	void enableTrigger(String number);

	void disableTrigger(String number);
}
