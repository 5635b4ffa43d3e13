/*
 * Stand-in for the data load engine: a loaded record is its source key tagged with the model.
 */
package kd.isc.iscx.platform.core.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscx.service.IscDataLoadService;

public class IscDataLoadServiceImpl implements IscDataLoadService {
    @Override
    public Map<String, Object> invoke(Map<String, Object> sourceKey, long modelId, String modelName) {
        Map<String, Object> result = new HashMap<>(sourceKey);
        result.put("$model_id", modelId);
        result.put("$model_name", modelName);
        return result;
    }

    @Override
    public List<Map<String, Object>> invokeX(List<Map<String, Object>> sourceKeys, long modelId, String modelName) {
        List<Map<String, Object>> result = new ArrayList<>(sourceKeys.size());
        for (Map<String, Object> key : sourceKeys) {
            result.add(invoke(key, modelId, modelName));
        }
        return result;
    }
}
