/*
 * Declares one paged query over a model, given model info, model id, transfer name and page
 * number.
 */
package kd.isc.iscx.service;

import java.util.List;
import java.util.Map;

public interface IscDataExtractService {

    List<Map<String, Object>> query(Map<String, Object> modelInfo, long modelId, String transferName, int curPage);
}
