/*
 * Loads data by model id and name: invoke takes one source key map and invokeX takes a list of
 * them.
 */
package kd.isc.iscx.service;

import java.util.List;
import java.util.Map;

public interface IscDataLoadService {
	Map<String, Object> invoke(Map<String, Object> sourceKey, long modelId, String modelName);
	List<Map<String, Object>> invokeX(List<Map<String, Object>> sourceKeys, long modelId, String modelName);
}
