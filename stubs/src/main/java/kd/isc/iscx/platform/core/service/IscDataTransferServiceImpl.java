/*
 * Stand-in for the data transfer engine: a mapped record is its source data tagged with the
 * mapping and the two systems.
 */
package kd.isc.iscx.platform.core.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscx.service.IscDataTransferService;

public class IscDataTransferServiceImpl implements IscDataTransferService {
    @Override
    public Map<String, Object> mapping(Map<String, Object> sourceData, long mappingId, String sourceSystem, String targetSystem) {
        Map<String, Object> result = new HashMap<>(sourceData);
        result.put("$mapping_id", mappingId);
        result.put("$source_system", sourceSystem);
        result.put("$target_system", targetSystem);
        return result;
    }

    @Override
    public List<Map<String, Object>> mappingX(List<Map<String, Object>> sourceData, List<Long> mappingIds, String sourceSystem, String targetSystem) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Long mappingId : mappingIds) {
            for (Map<String, Object> data : sourceData) {
                result.add(mapping(data, mappingId, sourceSystem, targetSystem));
            }
        }
        return result;
    }
}
