/*
 * Stand-in for trigger scheduling: an auto trigger's job schedule and an event trigger's event
 * bindings are kept as its schedule_state and event_state.
 */
package kd.isc.iscb.platform.core.dc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DataCopyTaskUtil {

    public static void createJobSchedule(DynamicObject trigger) {
        setState(trigger, "schedule_state", "enabled");
    }

    public static void disableJobSchedule(DynamicObject trigger) {
        setState(trigger, "schedule_state", "disabled");
    }

    public static void attachEvents(DynamicObject trigger) {
        setState(trigger, "event_state", "attached");
    }

    public static void detachEvents(DynamicObject trigger) {
        setState(trigger, "event_state", "detached");
    }

    private static void setState(DynamicObject trigger, String field, String state) {
        trigger.set(field, state);
        SaveServiceHelper.save(new DynamicObject[]{trigger});
    }
}
