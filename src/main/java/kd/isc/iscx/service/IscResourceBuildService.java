/*
 * Builds data triggers, catalogs and table models from a resource request map, and reads the
 * fields of a model by its id.
 */
package kd.isc.iscx.service;

import java.util.List;
import java.util.Map;

/**
 * 资源构建接口
 */
public interface IscResourceBuildService {
    public Map<String, Object> buildIscxDataTrigger(Map<String, Object> createResourceDto);
    public Map<String, Object> buildIscxCatalog(Map<String, Object> createResourceDto);

    List<Map<String, Object>> getModelFields(long modelId);

    List<Map<String, Object>> buildTableModel(Map<String, Object> createResourceDto);
}
