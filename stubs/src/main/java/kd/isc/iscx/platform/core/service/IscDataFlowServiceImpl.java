/*
 * Stand-in for the data flow engine: each start is a process instance recorded with its flow
 * name, source data and state, which getState, retry and tryTerminate read back.
 */
package kd.isc.iscx.platform.core.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscx.service.IscDataFlowService;
import kd.isc.stubs.EngineRecords;

public class IscDataFlowServiceImpl implements IscDataFlowService {
    private final EngineRecords instances = new EngineRecords("data_flow");
    private final EngineRecords flows = new EngineRecords("data_flow_enable");

    @Override
    public void enable(String name) {
        setEnabled(name, true);
    }

    @Override
    public void disable(String name) {
        setEnabled(name, false);
    }

    private void setEnabled(String name, boolean enabled) {
        Map<String, Object> flow = new HashMap<>();
        flow.put("name", name);
        flow.put("enabled", enabled);
        flows.put(name.hashCode(), flow);
    }

    @Override
    public long startX(String name, List<Map<String, Object>> sourceData) {
        return newInstance(name, sourceData);
    }

    @Override
    public long start(String name, Map<String, Object> sourceData) {
        return newInstance(name, sourceData);
    }

    private long newInstance(String name, Object sourceData) {
        Map<String, Object> flow = flows.get(name.hashCode());
        Map<String, Object> instance = new HashMap<>();
        instance.put("name", name);
        instance.put("data", sourceData);
        instance.put("state", flow != null && Boolean.FALSE.equals(flow.get("enabled")) ? "Disabled" : "Running");
        instance.put("retries", 0);
        return instances.add(instance);
    }

    @Override
    public Map<String, Object> getState(long procInstId) {
        return instances.get(procInstId);
    }

    @Override
    public boolean retry(long procInstId) {
        Map<String, Object> instance = instances.get(procInstId);
        if (instance == null || "Terminated".equals(instance.get("state"))) {
            return false;
        }
        instance.put("retries", (Integer) instance.get("retries") + 1);
        instance.put("state", "Running");
        instances.put(procInstId, instance);
        return true;
    }

    @Override
    public void tryTerminate(long procInstId) {
        Map<String, Object> instance = instances.get(procInstId);
        if (instance != null) {
            instance.put("state", "Terminated");
            instances.put(procInstId, instance);
        }
    }
}
