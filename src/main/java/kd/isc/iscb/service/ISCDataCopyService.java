package kd.isc.iscb.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Overloads of execute and start differ only by the extra mode map; the X variants take
 * DynamicObject arrays where the plain ones take lists of maps.
 */
public interface ISCDataCopyService {

	Map<String, Object> execute(String sourceNumber, Map<String, Object> index, Map<String, Object> mode);

	Map<String, Object> start(String sourceNumber, Map<String, Object> index, Map<String, Object> mode);

	Map<String, Object> execute(String sourceNumber, Map<String, Object> index);

	Map<String, Object> start(String sourceNumber, Map<String, Object> index);

	List<Map<String, Object>> executeBatch(List<Map<String, Object>> copyParams);

	List<Map<String, Object>> startBatch(List<Map<String, Object>> copyParams);

	/**
	 * These take one options map for the whole batch and return a single map, while executeBatch
	 * and startBatch return a list.
	 */
	Map<String, Object> executeBatchCallBackOnce(List<Map<String, Object>> copyParams, Map<String, Object> options);

	Map<String, Object> startBatchCallBackOnce(List<Map<String, Object>> copyParams, Map<String, Object> options);

	/**
	 * State is read by String optId here, by long copyId below, or for a list of optIds at once.
	 */
	Map<String, Object> getExecutionState(String optId);

	Map<String, Object> getExecutionStateById(long copyId);

	List<Map<String, Object>> getExecutionStateList(List<String> optIds);

	Map<String, Object> pull(String number, Map<String, Object> index);

	Map<String, Object> pullAndTranslate(String sourceNumber, Map<String, Object> index);

	Map<String, Object> translate(String sourceNumber, List<Map<String, Object>> bills);

	Map<String, Object> translateX(String sourceNumber, DynamicObject[] bills);

	Map<String, Object> push(String targetNumber, List<Map<String, Object>> bills);

	Map<String, Object> pushX(String targetNumber, DynamicObject[] billDynamicObjectList);

	Map<String, Object> submit(String targetNumber, List<Map<String, Object>> bills, Map<String, Object> options);

	Map<String, Object> submitX(String targetNumber, DynamicObject[] bills, Map<String, Object> options);

	Map<String, Object> lookupTargetOid(String sourceAppNumber, String sourceBillNumber, String sourceBillId,
			String targetAppNumber, String targetBillNumber);

	Map<String, Object> findLastLog(String targetSystem, String entityNumber, String billId);

	Map<String, Object> queryExecutionLogs(String sourceNumber, int limit);

	Map<String, Object> retryLog(String logId);

	Map<String, Object> findMappingValue(String mappingNumber, String value1, int direction);

	Map<String, Object> callExtendService(Map<String, Object> param);

	Map<String, Object> syncExecute(String sourceNumber, Map<String, Object> param);

	//事件触发 处理惯例配置
	DynamicObject getConnInfoByTriggerNumber(String triggerNumber, boolean isEventConn);

	@Deprecated
	Object callFacadeService(String facadeType, String operation, Map<String, Object>param);

	Map<String, Object> testConnection(String connNumber);

	void refreshConnectionCache();

	Map<String, Object> deployConnection(Map<String,Object> connection);

	/**
	 * These take optId as a long, unlike the String optId of getExecutionState.
	 */
	Map<String, Object> redoExecution(long optId);

	Map<String, Object> cancelExecution(long optId);

	/**
	 * 根据元数据流程pull 取数
	 */
	@Deprecated
	List<Map<String, Object>> pullBySchema(String number, Map<String, Object> index, long schemaId);

	/**
	 * Like pullBySchema, these schema variants are deprecated and return lists of maps rather than
	 * one map.
	 */
	@Deprecated
	List<Map<String, Object>> transferBySchema(String number, List<Map<String, Object>> bills);

	@Deprecated
	List<Map<String, Object>> pushBySchema(String number, List<Map<String, Object>> bills);

	@Deprecated
	List<Map<String, Object>> executeBySchema(String number, Map<String, Object> index);

	Object callService(String system, String serviceName, Map<String, Object> kv, String appId);


	Object executeQuerySQL(String appId, String sql,List<Object> params,List<Integer> ses,long billNo);

	@Deprecated
	Object syncMetaData(String appId, String dbTable, String schemaNumber);


	/**
	 * These variants add a ds name and an appId to execute, submit and synchronous execute.
	 */
	Map<String, Object> executeWithRealDataSource(String number, Map<String, Object> param, String ds, String appId);


	Map<String, Object> submitWithRealDataSource(String number, List<Map<String, Object>> bills, String ds, String appId);


	/**
	 * 同步执行并返回结果
	 */
	Map<String, Object> synExecuteWithRealDataSource(String number, Map<String, Object> index, String ds, String appId);


	/**
	 * Both return nothing, so a caller gets no result to check.
	 */
	void enableTrigger(String number);

	void disableTrigger(String number);
}
