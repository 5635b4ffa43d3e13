package kd.isc.iscb.platform.core.trace;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.isc.iscb.util.trace.TraceTask;

/**
 * Runs a task with its caller on the current thread's trace stack.
 */
public class TraceStack {
    private static final ThreadLocal<Deque<Caller>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static Object trace(Caller caller, TraceTask task) {
        Deque<Caller> stack = STACK.get();
        stack.push(caller);
        try {
            return task.invoke();
        } finally {
            stack.pop();
        }
    }
}
