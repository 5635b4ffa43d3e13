/*
 * Tests the integration microservices looked up by name through ServiceFactory (data copy, service
 * flow, custom API, solution, web API and demo test service) against records saved in the store.
 * Before each test, store() saves a data copy with one field mapping and an "auto" trigger that
 * points at it, both numbered with a fresh tag. Each test gets its service through service() and
 * builds arguments with map(). Many later checks depend on that fixture: translate relies on the
 * a-to-x mapping, and the trigger tests rely on the trigger type.
 */
package kd.isc.iscb;

import static kd.isc.Fixtures.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.Fixtures;
import kd.isc.ServiceLookupTest;
import kd.isc.iscb.service.ISCDataCopyService;
import kd.isc.iscb.service.IscApicService;
import kd.isc.iscb.service.IscFlowService;
import kd.isc.iscb.service.IscSolutionService;
import kd.isc.iscb.service.IscTestService;
import kd.isc.iscb.service.IscWebApiService;
import kd.isc.iscb.servicehelper.ServiceFactory;
import kd.isc.iscb.util.except.IscBizException;

class MicroServicesTest {
    private String tag;
    private DynamicObject trigger;

    @BeforeEach
    void store() {
        // The nanoTime tag is added to every number, so records saved by earlier tests in the same
        // store never clash on number.
        tag = String.valueOf(System.nanoTime());
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
        copy.set("number", "DC" + tag);
        // The single mapping row a to x is what translate later applies, turning {"a":5} into
        // {"x":5}.
        DynamicObject row = copy.getDynamicObjectCollection("field_mapping").addNew();
        row.set("src_field", "a");
        row.set("tar_field", "x");
        // The copy is saved before the trigger so that getPkValue has a key for the trigger's
        // data_copy reference.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{copy});
        // The trigger type "auto" is what makes enableTrigger set schedule_state rather than
        // event_state in the trigger test.
        trigger = save("isc_data_copy_trigger", "number", "T" + tag, "data_copy", copy.getPkValue(), "trigger_type", "auto");
    }

    /**
     * The cast is unchecked and its type is inferred from the assignment target, so a wrong name
     * or interface only fails with ClassCastException at the caller's assignment.
     */
    private static <T> T service(String name) {
        @SuppressWarnings("unchecked")
        T service = (T) ServiceFactory.getService(name);
        return service;
    }

    /**
     * Takes alternating key and value arguments, so map("a", 1, "b", 2) gives {a=1, b=2}. An odd
     * count throws at kv[i + 1], a non-String key throws ClassCastException, and a repeated key
     * keeps its last value. Null values are kept, which the flow test relies on.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    @Test
    @SuppressWarnings("unchecked")
    void dataCopyExecutionsAreRecordedLoggedAndReadBack() {
        ISCDataCopyService dc = service("ISCDataCopyService");
        List<String> logged = new ArrayList<>();
        // Collects the message of every record published to the logger named after
        // ISCDataCopyServiceImpl, so the test can read the execution log line.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger(ISCDataCopyServiceImpl.class.getName()).addHandler(handler);
        Map<String, Object> exe;
        // The handler is removed in finally so that it does not keep collecting in later tests,
        // even when execute throws.
        try {
            exe = dc.execute("T" + tag, map("k", 1), map("cb", "url"));
        } finally {
            Logger.getLogger(ISCDataCopyServiceImpl.class.getName()).removeHandler(handler);
        }
        // The first logged message must be the execution as JSON: trigger number, params,
        // callback, a numeric start_time, then a result object.
        assertTrue(logged.get(0).matches("\\{\"trigger_number\":\"T\\d+\",\"params\":\\{\"k\":1},\"callback\":\\{\"cb\":\"url\"},\"start_time\":\\d+,\"result\":\\{.*"));
        assertEquals("Complete", dc.getExecutionState((String) exe.get("number")).get("state"));
        assertEquals(exe.get("number"), dc.getExecutionStateById((Long) exe.get("id")).get("number"));
        Map<String, Object> started = dc.start("T" + tag, map("cb", 1));
        assertEquals(2, dc.getExecutionStateList(Arrays.asList((String) exe.get("number"), (String) started.get("number"))).size());
        // executeById exists only on the implementation, hence the cast, and it takes the
        // trigger's primary key rather than its number.
        String byId = ((ISCDataCopyServiceImpl) dc).executeById(trigger.getPkValue(), map());
        assertEquals("T" + tag, dc.getExecutionState(byId).get("trigger_number"));
        List<Map<String, Object>> batch = Arrays.asList(map("trigger_number", "T" + tag), map("trigger_number", "T" + tag));
        assertEquals(2, dc.startBatch(batch).size());
        assertEquals(2, ((List<?>) dc.executeBatchCallBackOnce(batch, map("cb", 1)).get("executions")).size());
        // A trigger number with no stored trigger must fail with IscBizException rather than
        // return an empty execution.
        assertThrows(IscBizException.class, () -> dc.execute("NONE" + tag, map()));

        // The pushed row's id "7"+tag is the source oid that lookupTargetOid resolves.
        // findLastLog, keyed by the target side ("c2", "t2") and that oid, must then find the same
        // target oid.
        Map<String, Object> pushed = dc.push("T" + tag, Collections.singletonList(map("id", "7" + tag, "a", 5)));
        String target = (String) dc.lookupTargetOid("7" + tag, "c1", "t1", "c2", "t2").get("target_oid");
        assertEquals(target, dc.findLastLog("c2", "t2", target).get("tar_oid"));
        List<Map<String, Object>> logs = (List<Map<String, Object>>) dc.queryExecutionLogs(String.valueOf(pushed.get("id")), 10).get("logs");
        assertEquals(1, logs.size());
        assertEquals(true, dc.retryLog(String.valueOf(logs.get(0).get("id"))).get("retried"));
        // Redoing an execution creates a new one, so the returned id differs from the pushed
        // execution's id.
        assertNotEquals(pushed.get("id"), dc.redoExecution((Long) pushed.get("id")).get("id"));
        assertEquals("Canceled", dc.cancelExecution((Long) pushed.get("id")).get("state"));
        // Only the mapped field survives translation: a=5 comes back as x=5, following the mapping
        // row saved in store().
        assertEquals(Collections.singletonList(map("x", 5)), dc.translate("T" + tag, Collections.singletonList(map("a", 5))).get("data"));
        assertEquals("Running", dc.submit("T" + tag, Collections.singletonList(map("id", 1)), map()).get("state"));
        assertEquals(1, ((List<?>) dc.pushX("T" + tag, new DynamicObject[]{trigger}).get("logs")).size());
        assertEquals("real", dc.executeWithRealDataSource("T" + tag, map(), "real", "app").get("real_data_source"));
    }

    @Test
    void connectionsAreTestedDeployedAndQueriedThroughTheirFactory() {
        ISCDataCopyService dc = service("ISCDataCopyService");
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive between connections, so the
        // table created later through Fixtures.updateAt is visible to the service's own
        // connections.
        String url = "jdbc:h2:mem:src" + tag + ";DB_CLOSE_DELAY=-1";
        dc.deployConnection(map("number", "CN" + tag, "name", "db", "type", "JDBC", "attr3", url, "user", "sa", "newpwd", ""));
        assertEquals(true, dc.testConnection("CN" + tag).get("success"));
        // Port 1 on the loopback address is expected to refuse the connection, so testConnection
        // must report failure with the database connection failure prefix instead of throwing.
        dc.deployConnection(map("number", "BAD" + tag, "type", "JDBC", "attr3", "jdbc:h2:tcp://127.0.0.1:1/none", "user", "sa"));
        Map<String, Object> bad = dc.testConnection("BAD" + tag);
        assertEquals(false, bad.get("success"));
        assertTrue(((String) bad.get("message")).startsWith("数据库连接失败"));

        Fixtures.updateAt(url, "CREATE TABLE T_ORDER (ID INT, NAME VARCHAR(20))");
        Fixtures.updateAt(url, "INSERT INTO T_ORDER VALUES (1, 'a'), (2, 'b')");
        // The parameter 1 is bound as Types.INTEGER, so ID > 1 leaves only the row with ID 2 out
        // of the two inserted.
        assertEquals(1, ((List<?>) dc.executeQuerySQL("CN" + tag, "SELECT * FROM T_ORDER WHERE ID > ?", Collections.singletonList(1),
                Collections.singletonList(java.sql.Types.INTEGER), 10)).size());
        // The data source refers to the deployed connection by the primary key found in the
        // connection cache, which links the schema synced next back to that JDBC connection.
        DynamicObject ds = save("isc_data_source", "number", "DS" + tag, "dblink", kd.isc.iscb.platform.core.cache.data.ConnectionConfig.getByNumber("CN" + tag).getPkValue());
        @SuppressWarnings("unchecked")
        Map<String, Object> schema = (Map<String, Object>) dc.syncMetaData("DS" + tag, "Table", "T_ORDER");
        // The synced schema is grouped under the data source it was synced through.
        assertEquals(ds.getPkValue(), schema.get("group_id"));
        assertEquals(2, dc.pullBySchema("T_ORDER", new HashMap<>(), 10).size());
        DynamicObject copy = save("isc_data_copy", "number", "DCS" + tag, "source_schema", schema.get("id"));
        save("isc_data_copy_trigger", "number", "TS" + tag, "data_copy", copy.getPkValue());
        // Resolves the connection from the trigger number through trigger, data copy, source
        // schema and data source.
        assertEquals("CN" + tag, dc.getConnInfoByTriggerNumber("TS" + tag, true).getString("number"));
        // Pulling with ID=2 returns that single row with lower-case field names.
        assertEquals(Collections.singletonList(map("id", 2, "name", "b")), dc.pull("TS" + tag, map("ID", 2)).get("data"));
        // Refreshing the connection cache must succeed after the connections deployed above.
        dc.refreshConnectionCache();
    }

    @Test
    void triggersAreEnabledAndDisabledWithTheirScheduleOrEvents() {
        ISCDataCopyService dc = service("ISCDataCopyService");
        DynamicObject event = save("isc_data_copy_trigger", "number", "E" + tag, "trigger_type", "event");
        // The fixture trigger is "auto" and the one just saved is "event", so the two calls
        // exercise the schedule path and the event path respectively.
        dc.enableTrigger("T" + tag);
        dc.enableTrigger("E" + tag);
        DynamicObject auto = BusinessDataServiceHelper.loadSingle(trigger.getPkValue(), "isc_data_copy_trigger");
        assertEquals("enabled", auto.getString("schedule_state"));
        assertEquals(true, auto.get("enable"));
        assertEquals("attached", BusinessDataServiceHelper.loadSingle(event.getPkValue(), "isc_data_copy_trigger").getString("event_state"));
        // The cached trigger is taken before disabling so the test can check that disableTrigger
        // replaces the cache entry rather than leaving the old object.
        DynamicObject cached = kd.isc.iscb.platform.core.cache.data.DataCopyTrigger.getByNumber("E" + tag);
        dc.disableTrigger("E" + tag);
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(event.getPkValue(), "isc_data_copy_trigger");
        assertEquals("detached", stored.getString("event_state"));
        assertEquals(false, stored.get("enable"));
        assertNotEquals(cached, kd.isc.iscb.platform.core.cache.data.DataCopyTrigger.getByNumber("E" + tag));
    }

    @Test
    void flowsRunByPositionOrByName() {
        IscFlowService flow = service("IscFlowService");
        // input_params "a,b" sets the parameter order that execute2 uses when mapping named
        // arguments to positions.
        save("isc_service_flow", "number", "F" + tag, "input_params", "a,b");
        flow.release("F" + tag);
        // Named arguments are reordered to the declared order, so {b=2, a=1} becomes the inputs
        // [1, 2].
        assertEquals(Arrays.asList(1, 2), flow.execute2("F" + tag, map("b", 2, "a", 1)).get("inputs"));
        assertEquals(Collections.singletonList(3), flow.execute("F" + tag, Collections.singletonList(3)).get("inputs"));
        // A null value for a declared parameter is accepted, whereas a null map is rejected later.
        long id = flow.start2("F" + tag, map("a", null, "b", 1));
        assertEquals("Running", flow.getState(id).get("state"));
        // Retry succeeds while the flow is running and fails once it has been terminated.
        assertTrue(flow.retry(id));
        assertTrue(flow.terminate(id));
        assertFalse(flow.retry(id));
        // A missing declared parameter b is reported by name, even though the map carries an extra
        // key c.
        assertEquals("参数不正确，请检查传参中是否含有参数：b", assertThrows(IscBizException.class, () -> flow.execute2("F" + tag, map("a", 1, "c", 2))).getMessage());
        assertEquals("输入参数为null，请传入流程变量输入参数", assertThrows(IscBizException.class, () -> flow.start2("F" + tag, null)).getMessage());
        assertEquals("未找到编码是NO" + tag + "的服务流程。", assertThrows(IscBizException.class, () -> flow.execute2("NO" + tag, map())).getMessage());
    }

    @Test
    void apisAreInvokedByTheirStoredRecords() {
        IscApicService apic = service("IscApicService");
        // Both ServiceFactory classes must hand out the same service instance.
        assertSame(apic, kd.isc.iscb.cic.servicehelper.ServiceFactory.getService("IscApicService"));
        save("isc_apic_for_external_api", "number", "EX" + tag);
        save("isc_apic_script", "number", "SC" + tag, "script", "return 1;");
        assertEquals("EX" + tag, ((Map<?, ?>) apic.invokeExternalApi("EX" + tag, new Object[]{1}, "me")).get("api"));
        assertEquals("me", ((Map<?, ?>) apic.invokeExternalApi2("EX" + tag, map("p", 1), "me")).get("caller"));
        assertEquals("isc_apic_script", ((Map<?, ?>) apic.invokeScriptApi("SC" + tag, new Object[0], "me")).get("type"));
        // For a BOS external service, the app id argument is what the result reports as the
        // caller, and a null app id is refused below.
        assertEquals("app", ((Map<?, ?>) apic.invokeBOSExternalService("app", "SC" + tag, map())).get("caller"));
        assertEquals("没有找到编码为【NO】的自定义API对象。", assertThrows(IscBizException.class, () -> apic.invokeScriptApi2("NO", map(), "me")).getMessage());
        assertEquals("调用者appId不能为空", assertThrows(IscBizException.class, () -> apic.invokeBOSExternalService(null, "SC" + tag, map())).getMessage());
    }

    @Test
    void solutionsAndWebApisAnswerFromTheirInputs() {
        IscSolutionService solution = service("IscSolutionService");
        assertEquals(5L, solution.subscribe(5L).get("solution_id"));
        // selectDeploy and selectDeploy2 with the flags true and false must not give equal results
        // for the same solution and list.
        assertNotEquals(solution.selectDeploy(5L, Arrays.asList("a")), solution.selectDeploy2(5L, Arrays.asList("a"), true, false));
        IscWebApiService web = service("IscWebApiService");
        assertEquals("w1", ((Map<?, ?>) web.invoke("w1", map("h", 1))).get("api"));
        assertEquals(map("q", 1), ((Map<?, ?>) web.invoke("w1", map(), map(), map("q", 1))).get("query"));
        assertEquals("ds", ((Map<?, ?>) web.invokeWithRealDataSource("w1", map(), "ds")).get("data_source"));
        assertEquals("ds", ((Map<?, ?>) web.invokeWithRealDataSource("w1", map(), map(), map(), "ds")).get("data_source"));
    }

    @Test
    void testServiceOperatesDemoBillsOnly() throws Exception {
        IscTestService test = service("IscTestService");
        // A full address is cut down to the city name, while a value naming only a province comes
        // back unchanged.
        assertEquals("杭州", test.getCityName("杭州市西湖区"));
        assertEquals("浙江省", test.getCityName("浙江省"));
        assertEquals("isc_account", ((IscTestServiceImpl) test).getCurrentAccountId());
        DynamicObject bill = save("isc_demo_bill", "billno", "D" + tag, "billstatus", "A");
        // Submitting a demo bill moves billstatus from A to B. Bills of any other entity are
        // refused, as is a null id.
        test.executeOperation("isc_demo_bill", bill.getPkValue(), "submit");
        assertEquals("B", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "isc_demo_bill").getString("billstatus"));
        assertEquals("只能操作集成云demo单据，无法识别isc_data_source",
                assertThrows(IscBizException.class, () -> test.executeOperation("isc_data_source", 1L, "save")).getMessage());
        assertEquals("单据id不能为空", assertThrows(IscBizException.class, () -> test.executeOperation("isc_demo_bill", null, "save")).getMessage());
        assertEquals("IDFORDEMOTEST", ((IscTestServiceImpl) test).targetHandle(map("id", 1)).get("id"));
        // The timestamp appears in its toString form and the arguments are joined with commas.
        assertEquals("getDate成功了，时间：1970-01-01 00:00:00.0参数：1,2", ((IscTestServiceImpl) test).getDate(Timestamp.valueOf("1970-01-01 00:00:00"), new Object[]{1, 2}));
        assertEquals("a,b", ((IscTestServiceImpl) test).getArgs(new String[]{"a", "b"}));

        DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("isc_service_flow");
        // The key is fixed before export so that the imported flow can be loaded back by that same
        // key. Adding nanoTime mod one million gives keys from 42 to 1000041, which keeps runs
        // from reusing one key.
        flow.set("id", 42L + System.nanoTime() % 1000000);
        flow.set("number", "IMP" + tag);
        Path file = Files.createTempFile("flow", ".dts");
        Files.writeString(file, Fixtures.dts(flow));
        // The schema file is passed as a file: URI string.
        test.importSchema(file.toUri().toString());
        assertEquals("IMP" + tag, BusinessDataServiceHelper.loadSingle(flow.getPkValue(), "isc_service_flow").getString("number"));
        // Through the lookup host, the same service answers with a JSON string result.
        assertEquals("\"杭州\"", ServiceLookupTest.host("call", "IscTestService", "getCityName", "\"杭州市\""));
    }
}
