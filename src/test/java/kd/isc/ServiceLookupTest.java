/*
 * Checks that each service factory hands out one instance per name and rejects unknown names, and
 * that the iscx and dbc data services answer from their inputs. Calls go either through Host, a
 * command-line entry whose text arguments are JSON and whose output is captured as a string, or
 * straight to a factory; the data-flow test mixes both on one instance id.
 */
package kd.isc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import kd.isc.dbc.service.IscTableCopyService;
import kd.isc.example.Host;
import kd.isc.iscx.service.IscDataExtractService;
import kd.isc.iscx.service.IscDataFlowService;
import kd.isc.iscx.service.IscDataLoadService;
import kd.isc.iscx.service.IscDataTransferService;
import kd.isc.iscx.service.IscResourceBuildService;

public class ServiceLookupTest {

    public static String host(String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The captured UTF-8 text is trimmed so a trailing newline does not break string equality.
        Host.run(args, System.in, new PrintStream(out, true, StandardCharsets.UTF_8));
        return out.toString(StandardCharsets.UTF_8).trim();
    }

    private static Object iscx(String name) {
        return kd.isc.iscx.servicehelper.ServiceFactory.getService(name);
    }

    @Test
    void dataFlowInstanceIsReadBackByItsId() {
        // Arguments are JSON text, the flow name a quoted string and the data an object; the
        // answer is the new instance id.
        String id = host("call", "IscDataFlowService", "start", "\"flow1\"", "{\"a\":1}");
        assertTrue(host("call", "IscDataFlowService", "getState", id).contains("\"state\":\"Running\""));
        assertEquals("true", host("call", "IscDataFlowService", "retry", id));
        host("call", "IscDataFlowService", "tryTerminate", id);
        IscDataFlowService flow = (IscDataFlowService) iscx("IscDataFlowService");
        // State left by the Host calls is expected here, so Host and the factory must reach the
        // same service state.
        Map<String, Object> state = flow.getState(Long.parseLong(id));
        assertEquals("Terminated", state.get("state"));
        // One retry, from the successful call above; retry is refused once the flow is terminated.
        assertEquals(1, state.get("retries"));
        assertFalse(flow.retry(Long.parseLong(id)));
        long x = flow.startX("flow2", Arrays.asList(Collections.singletonMap("a", 1), Collections.singletonMap("b", 2)));
        // startX is expected to keep both maps of its data list.
        assertEquals(2, ((List<?>) flow.getState(x).get("data")).size());
    }

    @Test
    void tableCopyTaskLogsStartAndRestart() {
        IscTableCopyService copy = (IscTableCopyService) kd.isc.dbc.servicehelper.ServiceFactory.getService("IscTableCopyService");
        long id = copy.start("copy1");
        assertTrue(copy.restart(id));
        List<Map<String, Object>> log = copy.queryLog(id);
        // The log is expected in call order, with the task number on the restart entry.
        assertEquals(Arrays.asList("start", "restart"), Arrays.asList(log.get(0).get("action"), log.get(1).get("action")));
        assertEquals("copy1", log.get(1).get("number"));
        // An id with no started task gives false rather than an exception.
        assertFalse(copy.restart(id + 1));
    }

    @Test
    void otherDataServicesAnswerFromTheirInputs() {
        Map<String, Object> key = new HashMap<>();
        key.put("k", "v");
        // The model id passed in is expected back as $model_id of the first row.
        assertEquals(7L, ((IscDataLoadService) iscx("IscDataLoadService")).invokeX(Collections.singletonList(key), 7L, "m").get(0).get("$model_id"));
        assertEquals(2, ((IscDataTransferService) iscx("IscDataTransferService"))
                .mappingX(Collections.singletonList(key), Arrays.asList(1L, 2L), "a", "b").size());
        Map<String, Object> model = new HashMap<>();
        model.put("data", Collections.singletonList(key));
        // query reads its rows from the model's data list, so the one key map comes back.
        assertEquals("v", ((IscDataExtractService) iscx("IscDataExtractService")).query(model, 3L, "t", 1).get(0).get("k"));
        IscResourceBuildService build = (IscResourceBuildService) iscx("IscResourceBuildService");
        Map<String, Object> dto = new HashMap<>();
        dto.put("fields", Collections.singletonList(key));
        // The model id built here is the key for reading the fields back.
        long modelId = (Long) build.buildTableModel(dto).get(0).get("model_id");
        assertEquals("v", build.getModelFields(modelId).get(0).get("k"));
    }

    @Test
    void factoriesGiveOneInstanceAndRejectUnknownNames() {
        assertSame(iscx("IscDataFlowService"), iscx("IscDataFlowService"));
        List<Function<String, Object>> factories = Arrays.asList(kd.isc.iscb.servicehelper.ServiceFactory::getService,
                kd.isc.iscb.cic.servicehelper.ServiceFactory::getService, kd.isc.iscx.servicehelper.ServiceFactory::getService,
                kd.isc.dbc.servicehelper.ServiceFactory::getService);
        for (Function<String, Object> factory : factories) {
            // The name is concatenated into the message, so null prints as the text null.
            assertEquals("Nope对应的服务实现未找到", assertThrows(IllegalArgumentException.class, () -> factory.apply("Nope")).getMessage());
            assertEquals("null对应的服务实现未找到", assertThrows(IllegalArgumentException.class, () -> factory.apply(null)).getMessage());
        }
        // Host reports the factory's exception as error: plus its message instead of failing.
        assertEquals("error: Nope对应的服务实现未找到", host("call", "Nope", "start"));
    }
}
