/*
 * Stand-in for the data copy engine. An execution of a stored trigger is recorded with its id,
 * number (EXE plus the id), trigger, inputs and state; each record it copies is a log line with
 * the source oid and a new target oid. A pull reads the rows of the data copy's source schema that
 * match the filter. Translation renames fields by the field mapping of the trigger's data copy.
 * Connection tests, SQL queries and meta data sync work on the stored connection configs through
 * the connector framework.
 */
package kd.isc.iscb.platform.core.dc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.cache.data.Entities;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.stubs.EngineRecords;

public class DataCopyOpenApi {
    private static final EngineRecords EXECUTIONS = new EngineRecords("dc_execution");
    private static final EngineRecords LOGS = new EngineRecords("dc_log");
    private static final EngineRecords CALLS = new EngineRecords("dc_call");

    private static Map<String, Object> execution(String triggerNumber, Map<String, Object> params, Object callback, List<?> data, String state) {
        DataCopyTrigger.getByNumber(triggerNumber);
        Map<String, Object> exe = new LinkedHashMap<>();
        exe.put("trigger_number", triggerNumber);
        exe.put("params", params);
        exe.put("callback", callback);
        exe.put("state", state);
        long id = EXECUTIONS.add(exe);
        exe.put("number", "EXE" + id);
        List<Object> logIds = new ArrayList<>();
        for (Object record : data == null ? new ArrayList<>() : data) {
            Map<String, Object> log = new LinkedHashMap<>();
            log.put("execution_id", id);
            log.put("trigger_number", triggerNumber);
            log.put("src_oid", String.valueOf(record instanceof DynamicObject ? ((DynamicObject) record).getPkValue() : ((Map<?, ?>) record).get("id")));
            log.put("tar_oid", String.valueOf(ID.genLongId()));
            log.put("state", "Success");
            log.put("data", record instanceof DynamicObject ? DynamicObjectUtil.object2Map((DynamicObject) record) : record);
            logIds.add(LOGS.add(log));
        }
        exe.put("logs", logIds);
        EXECUTIONS.put(id, exe);
        return exe;
    }

    private static List<?> list(Object[] objects) {
        return objects == null ? null : Arrays.asList(objects);
    }

    public static Map<String, Object> doCopy(String triggerNumber, Map<String, Object> params, Map<String, Object> callback) {
        return execution(triggerNumber, params, callback, null, "Complete");
    }

    public static String doCopyById(Object id, Map<String, Object> params, Object callback, Object realDataSource) {
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(id, "isc_data_copy_trigger");
        if (trigger == null) {
            throw new IllegalArgumentException("no trigger of id " + id);
        }
        return (String) execution(trigger.getString("number"), params, callback, null, "Complete").get("number");
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> doCopyBatch(List<Map<String, Object>> triggers) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> t : triggers) {
            result.add(doCopy((String) t.get("trigger_number"), (Map<String, Object>) t.get("params"), (Map<String, Object>) t.get("callback")));
        }
        return result;
    }

    public static Map<String, Object> doCopyBatchCallBackOnce(List<Map<String, Object>> triggers, Map<String, Object> callback) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("executions", doCopyBatch(triggers));
        result.put("callback", callback);
        return result;
    }

    public static Map<String, Object> getExecutionState(String number) {
        return number != null && number.startsWith("EXE") ? getExecutionState(Long.parseLong(number.substring(3))) : null;
    }

    public static Map<String, Object> getExecutionState(long id) {
        return EXECUTIONS.get(id);
    }

    public static Map<String, Object> query(String triggerNumber, Map<String, Object> filter, boolean translate) {
        DynamicObject copy = DataCopyTrigger.getByNumber(triggerNumber).getDynamicObject("data_copy");
        DynamicObject schema = copy == null ? null : copy.getDynamicObject("source_schema");
        if (schema == null) {
            throw new IllegalArgumentException("no source schema of trigger " + triggerNumber);
        }
        List<Map<String, Object>> rows = pullBySchema(schema.getString("number"), filter, Long.MAX_VALUE, false);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("execution", execution(triggerNumber, filter, null, null, "Complete").get("number"));
        result.put("data", translate ? translate(triggerNumber, rows).get("data") : rows);
        return result;
    }

    public static Map<String, Object> translate(String triggerNumber, List<Map<String, Object>> data) {
        DynamicObject trigger = DataCopyTrigger.getByNumber(triggerNumber);
        DynamicObject copy = trigger.getDynamicObject("data_copy");
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> record : data) {
            Map<String, Object> target = new LinkedHashMap<>();
            for (DynamicObject row : copy == null ? new ArrayList<DynamicObject>() : copy.getDynamicObjectCollection("field_mapping")) {
                target.put(row.getString("tar_field"), record.get(row.getString("src_field")));
            }
            result.add(target);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("trigger_number", triggerNumber);
        answer.put("data", result);
        return answer;
    }

    public static Map<String, Object> translate(String triggerNumber, DynamicObject[] objects) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject obj : objects) {
            data.add(DynamicObjectUtil.object2Map(obj));
        }
        return translate(triggerNumber, data);
    }

    public static Map<String, Object> push(String triggerNumber, List<Map<String, Object>> data) {
        return execution(triggerNumber, null, null, data, "Complete");
    }

    public static Map<String, Object> push(String triggerNumber, DynamicObject[] objects) {
        return execution(triggerNumber, null, null, list(objects), "Complete");
    }

    public static Map<String, Object> submit(String triggerNumber, List<Map<String, Object>> data, Map<String, Object> callback) {
        return execution(triggerNumber, null, callback, data, "Running");
    }

    public static Map<String, Object> submit(String triggerNumber, DynamicObject[] objects, Map<String, Object> callback) {
        return execution(triggerNumber, null, callback, list(objects), "Running");
    }

    private static List<Map<String, Object>> logsWhere(String key, String value) {
        List<Map<String, Object>> logs = new ArrayList<>();
        for (Map<String, Object> log : LOGS.all()) {
            if (value != null && value.equals(log.get(key))) {
                logs.add(log);
            }
        }
        return logs;
    }

    public static Map<String, Object> lookupTargetOid(String srcOid, String srcCnNumber, String srcTable, String tarCnNumber, String tarTable) {
        List<Map<String, Object>> logs = logsWhere("src_oid", srcOid);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("src_oid", srcOid);
        result.put("target_oid", logs.isEmpty() ? null : logs.get(logs.size() - 1).get("tar_oid"));
        return result;
    }

    public static Map<String, Object> findLastLog(String cnNumber, String tableName, String oid) {
        List<Map<String, Object>> logs = logsWhere("src_oid", oid);
        logs.addAll(logsWhere("tar_oid", oid));
        logs.sort((a, b) -> Long.compare(((Number) a.get("id")).longValue(), ((Number) b.get("id")).longValue()));
        return logs.isEmpty() ? null : logs.get(logs.size() - 1);
    }

    public static Map<String, Object> queryExecutionLogs(String executionId, int limit) {
        List<Map<String, Object>> logs = new ArrayList<>();
        for (Map<String, Object> log : LOGS.all()) {
            if (String.valueOf(log.get("execution_id")).equals(executionId) && logs.size() < limit) {
                logs.add(log);
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("execution_id", executionId);
        result.put("logs", logs);
        return result;
    }

    public static Map<String, Object> retryLog(String logId) {
        Map<String, Object> log = LOGS.get(Long.parseLong(logId));
        if (log != null) {
            log.put("state", "Success");
            log.put("retried", true);
            LOGS.put(Long.parseLong(logId), log);
        }
        return log;
    }

    public static Map<String, Object> findMappingValue(String ruleNumber, String value, int direction) {
        DynamicObject rule = Entities.byNumber("isc_value_conver_rule", ruleNumber);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("value", null);
        for (DynamicObject item : rule == null ? new ArrayList<DynamicObject>() : rule.getDynamicObjectCollection("items")) {
            String from = item.getString(direction == 0 ? "src_value" : "tar_value");
            if (from != null && from.equals(value)) {
                result.put("value", item.getString(direction == 0 ? "tar_value" : "src_value"));
            }
        }
        return result;
    }

    public static Map<String, Object> callExtendService(Map<String, Object> param) {
        Map<String, Object> call = new LinkedHashMap<>(param);
        CALLS.add(call);
        return call;
    }

    public static Map<String, Object> syncExecute(String triggerNumber, Map<String, Object> filter) {
        return execution(triggerNumber, filter, null, null, "Complete");
    }

    public static DynamicObject getConnInfoByTriggerNumber(String triggerNumber, boolean isSrc) {
        DynamicObject copy = DataCopyTrigger.getByNumber(triggerNumber).getDynamicObject("data_copy");
        DynamicObject schema = copy == null ? null : copy.getDynamicObject(isSrc ? "source_schema" : "target_schema");
        DynamicObject ds = schema == null ? null : schema.getDynamicObject("group");
        return ds == null ? null : ds.getDynamicObject("dblink");
    }

    public static Object callService(String cnNumber, String service, Map<String, Object> params, String proxyUser) {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("connection", cnNumber);
        call.put("service", service);
        call.put("params", params);
        call.put("proxy_user", proxyUser);
        CALLS.add(call);
        return call;
    }

    public static Map<String, Object> testConnection(String number) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("number", number);
        DynamicObject cfg = ConnectionConfig.getByNumber(number);
        try (ConnectionWrapper cn = ConnectionManager.getConnection(cfg == null ? 0L : (Long) cfg.getPkValue())) {
            cn.getFactory().test(cn);
            result.put("success", true);
        } catch (RuntimeException e) {
            result.put("success", false);
            result.put("message", StringUtil.getCascadeMessage(e));
        }
        return result;
    }

    public static Map<String, Object> deployConnection(Map<String, Object> request) {
        DynamicObject cfg = ConnectionConfig.getByNumber((String) request.get("number"));
        if (cfg == null) {
            cfg = BusinessDataServiceHelper.newDynamicObject("isc_connection_config");
        }
        for (Map.Entry<String, Object> e : request.entrySet()) {
            if (cfg.getDataEntityType().getProperty(e.getKey()) != null && !"id".equals(e.getKey())) {
                cfg.set(e.getKey(), e.getValue());
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{cfg});
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", cfg.getPkValue());
        result.put("number", cfg.getString("number"));
        return result;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> redoExecution(long id) {
        Map<String, Object> old = EXECUTIONS.get(id);
        if (old == null) {
            return null;
        }
        return execution((String) old.get("trigger_number"), (Map<String, Object>) old.get("params"), old.get("callback"), null, "Complete");
    }

    public static Map<String, Object> cancelExecution(long id) {
        Map<String, Object> exe = EXECUTIONS.get(id);
        if (exe != null) {
            exe.put("state", "Canceled");
            EXECUTIONS.put(id, exe);
        }
        return exe;
    }

    public static List<Map<String, Object>> pullBySchema(String schemaNumber, Map<String, Object> filter, long limit, boolean translate) {
        DynamicObject schema = schema(schemaNumber);
        List<Object> values = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select * from \"" + schema.getString("table_name") + "\" where 1 = 1");
        for (Map.Entry<String, Object> e : (filter == null ? new HashMap<String, Object>() : filter).entrySet()) {
            sql.append(" and \"").append(e.getKey()).append("\" = ?");
            values.add(String.valueOf(e.getValue()));
            types.add(java.sql.Types.VARCHAR);
        }
        return query(DataSource.get(schema.getLong("group_id")).getDbLink(), sql.toString(), values, types, limit);
    }

    public static List<Map<String, Object>> transferBySchema(String schemaNumber, List<Map<String, Object>> data) {
        schema(schemaNumber);
        return new ArrayList<>(data);
    }

    public static List<Map<String, Object>> pushBySchema(String schemaNumber, List<Map<String, Object>> data, boolean translate) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> record : data) {
            Map<String, Object> pushed = new LinkedHashMap<>(record);
            pushed.put("schema", schema(schemaNumber).getString("number"));
            pushed.put("tar_oid", String.valueOf(ID.genLongId()));
            result.add(pushed);
        }
        return result;
    }

    public static List<Map<String, Object>> executeBySchema(String schemaNumber, Map<String, Object> filter, long limit, boolean translate) {
        return pushBySchema(schemaNumber, pullBySchema(schemaNumber, filter, limit, translate), translate);
    }

    private static DynamicObject schema(String number) {
        DynamicObject schema = Entities.byNumber("isc_metadata_schema", number);
        if (schema == null) {
            throw new IllegalArgumentException("no meta schema " + number);
        }
        return schema;
    }

    public static Object executeQuerySQL(String cnNumber, String sql, List<Object> values, List<Integer> types, long limit) {
        DynamicObject cfg = ConnectionConfig.getByNumber(cnNumber);
        if (cfg == null) {
            throw new IllegalArgumentException("no connection " + cnNumber);
        }
        return query((Long) cfg.getPkValue(), sql, values, types, limit);
    }

    private static List<Map<String, Object>> query(long connectionId, String sql, List<Object> values, List<Integer> types, long limit) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (ConnectionWrapper cn = ConnectionManager.getConnection(connectionId);
             ObjectReader<DataRow> reader = cn.executeQuery(sql, values, types)) {
            for (DataRow row = reader.read(); row != null && rows.size() < limit; row = reader.read()) {
                rows.add(row.toMap());
            }
        }
        return rows;
    }

    /**
     * Stores (or finds) the meta schema of the data source's object, under its hash id; a table is
     * first read through the data source's connection.
     */
    public static Object syncMetaData(String dsNumber, String metaType, String fullName) {
        DynamicObject ds = Entities.byNumber("isc_data_source", dsNumber);
        if (ds == null) {
            throw new IllegalArgumentException("no data source " + dsNumber);
        }
        MetaType type = MetaType.valueOf(metaType);
        if (type == MetaType.Table) {
            try (ConnectionWrapper cn = ConnectionManager.getConnection(DataSource.get((Long) ds.getPkValue()).getDbLink())) {
                ConnectionManager.getTable(cn, fullName);
            }
        }
        long id = MetaSchemaUtil.getHashId(type, (Long) ds.getPkValue(), fullName);
        DynamicObject schema = BusinessDataServiceHelper.loadSingle(id, "isc_metadata_schema");
        if (schema == null) {
            schema = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
            schema.set("id", id);
            schema.set("number", fullName);
            schema.set("name", fullName);
        }
        schema.set("group", ds.getPkValue());
        schema.set("type", metaType);
        schema.set("full_name", fullName);
        schema.set("table_name", fullName);
        schema.set("modifytime", new java.sql.Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[]{schema});
        return DynamicObjectUtil.object2Map(schema);
    }

    public static Map<String, Object> executeX(String triggerNumber, Map<String, Object> params, List<Map<String, Object>> data,
            String realDataSource, String realDataTarget) {
        Map<String, Object> exe = execution(triggerNumber, params, null, data, "Complete");
        exe.put("real_data_source", realDataSource);
        exe.put("real_data_target", realDataTarget);
        EXECUTIONS.put((Long) exe.get("id"), exe);
        return exe;
    }

    public static Map<String, Object> syncExecuteX(String triggerNumber, Map<String, Object> params, String realDataSource, String realDataTarget) {
        return executeX(triggerNumber, params, null, realDataSource, realDataTarget);
    }
}
