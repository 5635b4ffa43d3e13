/*
 * Exposes the data-copy service by forwarding each call to DataCopyOpenApi, and wraps most
 * run-style calls in TraceStack.trace under the MicroSVC caller. The execute, executeById,
 * executeBatch and executeBatchCallBackOnce methods each build an ordered record of their inputs
 * and start time. The traced task adds the result to that record, and a finally block logs it as
 * JSON, so a record is written whether the call returns or throws. Each start* method is an alias
 * for its execute counterpart. enableTrigger and disableTrigger load a trigger by number, switch
 * its job schedule or event hooks by trigger_type, toggle it through ConnectorUtil and clear the
 * TriggerRouter cache.
 */
package kd.isc.iscb;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.platform.core.dc.mq.TriggerRouter;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.service.ISCDataCopyService;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.trace.TraceTask;

public class ISCDataCopyServiceImpl implements ISCDataCopyService {

    /**
     * Keys of the per-call log record. Because the record is a LinkedHashMap, the JSON lists the
     * keys in the order they are put: inputs first, then start_time, then result.
     */
    private static final String _TRIGGERS = "triggers";

    private static final String _RESULT = "result";

    private static final String _START_TIME = "start_time";

    private static final String _CALLBACK = "callback";

    private static final String _PARAMS = "params";

    private static final String _TRIGGER_NUMBER = "trigger_number";

    /**
     * Static logger shared by every call; the execute-style methods log at info level and the
     * trigger toggles log at warn level.
     */
    private static Log logger = LogFactory.getLog(ISCDataCopyServiceImpl.class);

    @SuppressWarnings("unchecked")
    public Map<String, Object> execute(final String trigger_number, final Map<String, Object> params, final Map<String, Object> callback) {
        // Final so the anonymous TraceTask can add the result to it; the insertion-ordered map
        // keeps the logged JSON in put order.
        final Map<String, Object> des = new LinkedHashMap<>();
        des.put(_TRIGGER_NUMBER, trigger_number);
        des.put(_PARAMS, params);
        des.put(_CALLBACK, callback);
        // The start time is taken before the traced call begins, so it marks the moment the
        // request arrived, not when copying finished.
        des.put(_START_TIME, new Date());
        try {
            // The cast holds because the task returns the Map it got from doCopy; TraceStack.trace
            // is typed to return Object.
            return (Map<String, Object>) TraceStack.trace(Caller.MicroSVC, new TraceTask() {
                @Override
                public Object invoke() {
                    Map<String, Object> result = DataCopyOpenApi.doCopy(trigger_number, params, callback);
                    // The result is recorded only when doCopy returns. If doCopy throws, the
                    // logged record has no result key and the exception still propagates after the
                    // finally block.
                    des.put(_RESULT, result);
                    return result;
                }
            });
        } finally {
            // Runs on both the normal and the exceptional path, so every call leaves one log line.
            logger.info(Json.toString(des));
        }
    }

    /**
     * Alias that behaves exactly like the three-argument execute, including its logging.
     */
    public Map<String, Object> start(final String trigger_number, final Map<String, Object> params, final Map<String, Object> callback) {
        return execute(trigger_number, params, callback);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> execute(final String trigger_number, final Map<String, Object> callback) {
        final Map<String, Object> des = new LinkedHashMap<>();
        des.put(_TRIGGER_NUMBER, trigger_number);
        des.put(_CALLBACK, callback);
        des.put(_START_TIME, new Date());
        try {
            return (Map<String, Object>) TraceStack.trace(Caller.MicroSVC, new TraceTask() {
                @Override
                public Object invoke() {
                    Map<String, Object> result = DataCopyOpenApi.doCopy(trigger_number, null, callback);
                    des.put(_RESULT, result);
                    return result;
                }
            });
        } finally {
            logger.info(Json.toString(des));
        }
    }

    /**
     * Alias for the two-argument execute.
     */
    public Map<String, Object> start(final String trigger_number, final Map<String, Object> callback) {
        return execute(trigger_number, callback);
    }

    /**
     * The record stores params under the triggers key and does not include id. The result is a
     * String rather than a Map.
     */
    public String executeById(final Object id, final Map<String, Object> params) {
        final Map<String, Object> des = new LinkedHashMap<>();
        des.put(_TRIGGERS, params);
        des.put(_START_TIME, new Date());
        try {
            return (String) TraceStack.trace(Caller.MicroSVC, new TraceTask() {
                @Override
                public Object invoke() {
                    // The last two arguments of doCopyById are passed as null.
                    String result = DataCopyOpenApi.doCopyById(id, params, null, null);
                    des.put(_RESULT, result);
                    return result;
                }
            });
        } finally {
            logger.info(Json.toString(des));
        }
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> executeBatch(final List<Map<String, Object>> triggers) {
        final Map<String, Object> des = new LinkedHashMap<>();
        des.put(_TRIGGERS, triggers);
        des.put(_START_TIME, new Date());
        try {

            return (List<Map<String, Object>>) TraceStack.trace(Caller.MicroSVC, new TraceTask() {
                @Override
                public Object invoke() {
                    List<Map<String, Object>> result = DataCopyOpenApi.doCopyBatch(triggers);
                    des.put(_RESULT, result);
                    return result;
                }
            });

        } finally {
            logger.info(Json.toString(des));
        }
    }

    /**
     * Alias for executeBatch.
     */
    public List<Map<String, Object>> startBatch(final List<Map<String, Object>> triggers) {
        return executeBatch(triggers);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> executeBatchCallBackOnce(final List<Map<String, Object>> triggers, final Map<String, Object> callback) {
        final Map<String, Object> des = new LinkedHashMap<>();
        des.put(_TRIGGERS, triggers);
        des.put(_CALLBACK, callback);
        des.put(_START_TIME, new Date());
        try {
            return (Map<String, Object>) TraceStack.trace(Caller.MicroSVC, new TraceTask() {
                @Override
                public Object invoke() {
                    Map<String, Object> result = DataCopyOpenApi.doCopyBatchCallBackOnce(triggers, callback);
                    des.put(_RESULT, result);
                    return result;
                }
            });
        } finally {
            logger.info(Json.toString(des));
        }
    }

    /**
     * Alias for executeBatchCallBackOnce.
     */
    public Map<String, Object> startBatchCallBackOnce(final List<Map<String, Object>> triggers, final Map<String, Object> callback) {
        return executeBatchCallBackOnce(triggers, callback);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getExecutionState(final String execution_number) {
        logger.info("invoke_params: " + execution_number);
        return DataCopyOpenApi.getExecutionState(execution_number);
    }

    public Map<String, Object> getExecutionStateById(final long executionId) {
        // Id-based overload; it logs the id and resolves state through the long overload of
        // getExecutionState.
        logger.info("invoke_params: " + executionId);
        return DataCopyOpenApi.getExecutionState(executionId);
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getExecutionStateList(List<String> executions) {
        logger.info("invoke_params: " + executions);
        List<Map<String, Object>> executionStates = new ArrayList<Map<String, Object>>(executions.size());
        for (String execution : executions)
            executionStates.add(getExecutionState(execution));
        return executionStates;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> lookupTargetOid(final String src_oid, final String src_cn_number, final String src_table, final String target_cn_number, final String tar_table) {
        return DataCopyOpenApi.lookupTargetOid(src_oid, src_cn_number, src_table, target_cn_number, tar_table);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> findLastLog(final String cn_number, final String table_name, final String oid) {
        return DataCopyOpenApi.findLastLog(cn_number, table_name, oid);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> pull(final String trigger_number, final Map<String, Object> filter_params) {
        return (Map<String, Object>) TraceStack.trace(Caller.MicroSVC, new TraceTask() {
            @Override
            public Object invoke() {
                return DataCopyOpenApi.query(trigger_number, filter_params, false);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> pullAndTranslate(final String trigger_number, final Map<String, Object> filter_params) {
        return DataCopyOpenApi.query(trigger_number, filter_params, true);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> translate(String trigger_number, List<Map<String, Object>> src_data) {
        return DataCopyOpenApi.translate(trigger_number, src_data);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> translateX(String trigger_number, DynamicObject[] objects) {
        return DataCopyOpenApi.translate(trigger_number, objects);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> push(final String trigger_number, final List<Map<String, Object>> dataSet) {
        return (Map<String, Object>) TraceStack.trace(Caller.MicroSVC, new TraceTask() {
            @Override
            public Object invoke() {
                return DataCopyOpenApi.push(trigger_number, dataSet);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> pushX(final String trigger_number, final DynamicObject[] objects) {
        return (Map<String, Object>) TraceStack.trace(Caller.MicroSVC, new TraceTask() {
            @Override
            public Object invoke() {
                return DataCopyOpenApi.push(trigger_number, objects);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> submit(final String trigger_number, final List<Map<String, Object>> dataSet, final Map<String, Object> callback) {
        return (Map<String, Object>) TraceStack.trace(Caller.MicroSVC, new TraceTask() {
            @Override
            public Object invoke() {
                return DataCopyOpenApi.submit(trigger_number, dataSet, callback);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> submitX(final String trigger_number, final DynamicObject[] objects, final Map<String, Object> callback) {
        return (Map<String, Object>) TraceStack.trace(Caller.MicroSVC, new TraceTask() {
            @Override
            public Object invoke() {
                return DataCopyOpenApi.submit(trigger_number, objects, callback);
            }
        });
    }

    public Map<String, Object> queryExecutionLogs(String executionId, int limit) {
        // Fetches at most limit log entries for the execution, as decided by DataCopyOpenApi.
        return DataCopyOpenApi.queryExecutionLogs(executionId, limit);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> retryLog(final String logId) {
        return (Map<String, Object>) TraceStack.trace(Caller.MicroSVC, new TraceTask() {
            @Override
            public Object invoke() {
                return DataCopyOpenApi.retryLog(logId);
            }
        });
    }

    public Map<String, Object> findMappingValue(String ruleNumber, String value, int direction) {
        // The direction integer is passed through unchanged; its meaning is decided by
        // DataCopyOpenApi.
        return DataCopyOpenApi.findMappingValue(ruleNumber, value, direction);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> callExtendService(Map<String, Object> param) {
        return DataCopyOpenApi.callExtendService(param);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> syncExecute(final String trigger_number, final Map<String, Object> filter_params) {
        return (Map<String, Object>) TraceStack.trace(Caller.MicroSVC, new TraceTask() {
            @Override
            public Object invoke() {
                return DataCopyOpenApi.syncExecute(trigger_number, filter_params);
            }
        });
    }

    public DynamicObject getConnInfoByTriggerNumber(String trigger_number, boolean isSrc) {
        // isSrc picks between the trigger's source connection and its target connection.
        return DataCopyOpenApi.getConnInfoByTriggerNumber(trigger_number, isSrc);
    }

    @SuppressWarnings("unchecked")
    @Deprecated
    public Object callFacadeService(String cn_number, String service, Map<String, Object> params) {
        // Same as callService with a null proxyUser.
        return DataCopyOpenApi.callService(cn_number, service, params, null);
    }

    public Map<String, Object> testConnection(String number) {
        return DataCopyOpenApi.testConnection(number);
    }

    public void refreshConnectionCache() {
        // Only refreshes the cache held by IscLicenseUtil; nothing else is cleared here.
        IscLicenseUtil.refreshCache();
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> deployConnection(final Map<String, Object> request) {
        return (Map<String, Object>) TraceStack.trace(Caller.MicroSVC, new TraceTask() {
            @Override
            public Object invoke() {
                return DataCopyOpenApi.deployConnection(request);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> redoExecution(final long id) {
        return (Map<String, Object>) TraceStack.trace(Caller.MicroSVC, new TraceTask() {
            @Override
            public Object invoke() {
                return DataCopyOpenApi.redoExecution(id);
            }
        });
    }

    public Map<String, Object> cancelExecution(long id) {
        // Not traced; the id goes directly to DataCopyOpenApi.
        return DataCopyOpenApi.cancelExecution(id);
    }

    @Deprecated
    public List<Map<String, Object>> pullBySchema(String schema, Map<String, Object> filter, long limit) {
        // Passes false as the last flag, as pushBySchema and executeBySchema also do.
        return DataCopyOpenApi.pullBySchema(schema, filter, limit, false);
    }

    public List<Map<String, Object>> transferBySchema(String schema, List<Map<String, Object>> list) {
        return DataCopyOpenApi.transferBySchema(schema, list);
    }

    @Deprecated
    public List<Map<String, Object>> pushBySchema(String schema, List<Map<String, Object>> list) {
        return DataCopyOpenApi.pushBySchema(schema, list, false);
    }

    @Deprecated
    public List<Map<String, Object>> executeBySchema(String schema, Map<String, Object> filter) {
        // Uses a fixed limit of 1000000 rows.
        return DataCopyOpenApi.executeBySchema(schema, filter, 1000000, false);
    }

    public Object callService(String cn_number, String service, Map<String, Object> params, String proxyUser) {
        // proxyUser may be null, which is how callFacadeService reaches this same call.
        return DataCopyOpenApi.callService(cn_number, service, params, proxyUser);
    }

    @Override
    public Object executeQuerySQL(String cn_number, String sql, List<Object> values, List<Integer> types, long limit) {
        // The values and types lists are passed through as given.
        return DataCopyOpenApi.executeQuerySQL(cn_number, sql, values, types, limit);
    }

    @Override
    public Object syncMetaData(String dsNumber, String metaType, String fullName) {
        return DataCopyOpenApi.syncMetaData(dsNumber, metaType, fullName);
    }

    @Override
    public Map<String, Object> executeWithRealDataSource(String trigger_number, Map<String, Object> params, String realDataSource, String realDataTarget) {
        // executeX receives params with null data here, while submitWithRealDataSource below sends
        // null params with data, so one entry point covers both modes.
        return DataCopyOpenApi.executeX(trigger_number, params, null, realDataSource, realDataTarget);
    }

    @Override
    public Map<String, Object> submitWithRealDataSource(String trigger_number, List<Map<String, Object>> data, String realDataSource, String realDataTarget) {
        return DataCopyOpenApi.executeX(trigger_number, null, data, realDataSource, realDataTarget);
    }

    @Override
    public Map<String, Object> synExecuteWithRealDataSource(String trigger_number, Map<String, Object> params, String realDataSource, String realDataTarget) {
        // The synchronous counterpart, which goes through syncExecuteX instead of executeX.
        return DataCopyOpenApi.syncExecuteX(trigger_number, params, realDataSource, realDataTarget);
    }

    @Override
    public void enableTrigger(String number) {
        // The number must resolve to a trigger, since trigger.get is called on the result without
        // a null check.
        DynamicObject trigger = DataCopyTrigger.getByNumber(number);
        // An auto trigger gets a job schedule and an event trigger gets its events attached. Any
        // other type only reaches the enable and cache steps below.
        if ("auto".equals(trigger.get("trigger_type")))
            DataCopyTaskUtil.createJobSchedule(trigger);
        else if ("event".equals(trigger.get("trigger_type")))
            DataCopyTaskUtil.attachEvents(trigger);
        ConnectorUtil.enable(trigger);
        // The router cache is cleared last, after the schedule or events and the connector state
        // have changed.
        TriggerRouter.clearCache();
        logger.warn("trigger " + number + " enabled.");
    }

    @Override
    public void disableTrigger(String number) {
        // Mirror of enableTrigger: it removes the schedule or detaches the events by trigger_type,
        // then disables the trigger and clears the router cache.
        DynamicObject trigger = DataCopyTrigger.getByNumber(number);
        if ("auto".equals(trigger.get("trigger_type")))
            DataCopyTaskUtil.disableJobSchedule(trigger);
        else if ("event".equals(trigger.get("trigger_type")))
            DataCopyTaskUtil.detachEvents(trigger);
        ConnectorUtil.disable(trigger);
        TriggerRouter.clearCache();
        logger.warn("trigger " + number + " disabled.");
    }
}
