/*
 * Stand-in for the resource builder: built resources are recorded under new ids; a table model
 * keeps the fields of its dto, which getModelFields reads back.
 */
package kd.isc.iscx.platform.resource.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscx.service.IscResourceBuildService;
import kd.isc.stubs.EngineRecords;

public class IscResourceBuildServiceImpl implements IscResourceBuildService {
    private final EngineRecords resources = new EngineRecords("resource_build");

    @Override
    public Map<String, Object> buildIscxDataTrigger(Map<String, Object> createResourceDto) {
        return build(createResourceDto, "data_trigger");
    }

    @Override
    public Map<String, Object> buildIscxCatalog(Map<String, Object> createResourceDto) {
        return build(createResourceDto, "catalog");
    }

    private Map<String, Object> build(Map<String, Object> dto, String type) {
        Map<String, Object> resource = new HashMap<>(dto);
        resource.put("type", type);
        resources.add(resource);
        return resource;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getModelFields(long modelId) {
        Map<String, Object> model = resources.get(modelId);
        return model == null ? new ArrayList<>() : (List<Map<String, Object>>) model.get("fields");
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> buildTableModel(Map<String, Object> createResourceDto) {
        Map<String, Object> model = build(createResourceDto, "table_model");
        long modelId = (Long) model.get("id");
        List<Map<String, Object>> fields = new ArrayList<>();
        for (Map<String, Object> field : (List<Map<String, Object>>) createResourceDto.getOrDefault("fields", new ArrayList<>())) {
            Map<String, Object> f = new HashMap<>(field);
            f.put("model_id", modelId);
            fields.add(f);
        }
        model.put("fields", fields);
        resources.put(modelId, model);
        return fields;
    }
}
