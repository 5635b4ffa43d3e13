/*
 * enter ties a job id to the running thread. cancel, from any thread, adds the id to a shared set.
 * checkCancelSignal, called inside the job, throws TaskCancelException, which JobEngine records as
 * CANCELED. leave clears both.
 */
package kd.isc.iscb.platform.core.task;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.TaskCancelException;

/**
 * Cancel signals of running jobs: the job running on the current thread checks its own.
 */
public class SignalManager {
    private static final ThreadLocal<Long> CURRENT = new ThreadLocal<>();
    private static final Set<Long> CANCELED = ConcurrentHashMap.newKeySet();

    public static void enter(long jobId) {
        CURRENT.set(jobId);
    }

    public static void leave(long jobId) {
        CURRENT.remove();
        CANCELED.remove(jobId);
    }

    public static void cancel(long jobId) {
        CANCELED.add(jobId);
    }

    public static void checkCancelSignal() {
        Long jobId = CURRENT.get();
        // On a thread that never called enter, nothing is thrown.
        if (jobId != null && CANCELED.contains(jobId)) {
            throw new TaskCancelException(ResManager.loadKDString("任务已取消", "SignalManager_0", "isc-iscb-platform"));
        }
    }
}
