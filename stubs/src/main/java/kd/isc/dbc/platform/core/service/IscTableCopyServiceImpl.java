/*
 * Stand-in for the table copy engine: each start is a task recorded with its number and log
 * lines, which queryLog and restart read back.
 */
package kd.isc.dbc.platform.core.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.dbc.service.IscTableCopyService;
import kd.isc.stubs.EngineRecords;

public class IscTableCopyServiceImpl implements IscTableCopyService {
    private final EngineRecords tasks = new EngineRecords("table_copy");

    @Override
    public long start(String number) {
        Map<String, Object> task = new HashMap<>();
        task.put("number", number);
        task.put("log", new ArrayList<>());
        long taskId = tasks.add(task);
        addLog(taskId, task, "start");
        return taskId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> queryLog(long taskId) {
        Map<String, Object> task = tasks.get(taskId);
        return task == null ? new ArrayList<>() : (List<Map<String, Object>>) task.get("log");
    }

    @Override
    public boolean restart(long taskId) {
        Map<String, Object> task = tasks.get(taskId);
        if (task == null) {
            return false;
        }
        addLog(taskId, task, "restart");
        return true;
    }

    @SuppressWarnings("unchecked")
    private void addLog(long taskId, Map<String, Object> task, String action) {
        Map<String, Object> line = new HashMap<>();
        line.put("task_id", taskId);
        line.put("number", task.get("number"));
        line.put("action", action);
        line.put("time", System.currentTimeMillis());
        ((List<Map<String, Object>>) task.get("log")).add(line);
        tasks.put(taskId, task);
    }
}
