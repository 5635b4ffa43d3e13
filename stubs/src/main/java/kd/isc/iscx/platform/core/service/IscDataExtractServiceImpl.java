/*
 * Stand-in for the data extract engine: a page is the model's rows given in modelInfo.
 */
package kd.isc.iscx.platform.core.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscx.service.IscDataExtractService;

public class IscDataExtractServiceImpl implements IscDataExtractService {
    private static final int PAGE_SIZE = 100;

    @Override
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> query(Map<String, Object> modelInfo, long modelId, String transferName, int curPage) {
        List<Map<String, Object>> rows = (List<Map<String, Object>>) modelInfo.getOrDefault("data", new ArrayList<>());
        List<Map<String, Object>> page = new ArrayList<>();
        int from = Math.max(curPage - 1, 0) * PAGE_SIZE;
        for (int i = from; i < rows.size() && i < from + PAGE_SIZE; i++) {
            Map<String, Object> row = new HashMap<>(rows.get(i));
            row.put("$model_id", modelId);
            row.put("$transfer", transferName);
            page.add(row);
        }
        return page;
    }
}
