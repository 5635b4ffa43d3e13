/*
 * Stand-in for the service flow engine: a run is an instance recorded with its flow number,
 * inputs and state; release gives the stored flow a new released id.
 */
package kd.isc.iscb.platform.core.sf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.cache.data.Entities;
import kd.isc.stubs.EngineRecords;

public class ServiceFlowHelper {
    private static final EngineRecords INSTANCES = new EngineRecords("service_flow");

    static DynamicObject flow(String number) {
        DynamicObject flow = Entities.byNumber("isc_service_flow", number);
        if (flow == null) {
            throw new IllegalArgumentException("no service flow " + number);
        }
        return flow;
    }

    public static Map<String, Object> execute(String number, List<Object> inputs) {
        return INSTANCES.get(newInstance(number, inputs, "Complete"));
    }

    public static Long start(String number, List<Object> inputs) {
        return newInstance(number, inputs, "Running");
    }

    private static long newInstance(String number, List<Object> inputs, String state) {
        DynamicObject flow = flow(number);
        Map<String, Object> instance = new HashMap<>();
        instance.put("number", number);
        instance.put("flow_id", flow.get("released_id"));
        instance.put("inputs", inputs);
        instance.put("state", state);
        return INSTANCES.add(instance);
    }

    public static void release(String number) {
        DynamicObject flow = flow(number);
        flow.set("released_id", ID.genLongId());
        SaveServiceHelper.save(new DynamicObject[]{flow});
    }

    public static Map<String, Object> getState(long id) {
        return INSTANCES.get(id);
    }

    public static boolean retry(long id) {
        return setState(id, "Running");
    }

    public static boolean terminate(long id) {
        return setState(id, "Terminated");
    }

    private static boolean setState(long id, String state) {
        Map<String, Object> instance = INSTANCES.get(id);
        if (instance == null || "Terminated".equals(instance.get("state"))) {
            return false;
        }
        instance.put("state", state);
        INSTANCES.put(id, instance);
        return true;
    }
}
