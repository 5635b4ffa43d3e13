/*
 * submit wraps a job in a JobInfo, stores it under the job id and starts a thread named by the
 * title. run brackets the job with SignalManager.enter and leave, so a cancel reaches the job
 * through checkCancelSignal. The outcome becomes the JobInfo state. Entries are never removed from
 * the table.
 */
package kd.isc.iscb.platform.core.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Runs each submitted job on its own thread; an ended job is kept with its end state, and only
 * running ones are listed per owner.
 */
public class JobEngine {
    private static final Map<Long, JobInfo> JOBS = new ConcurrentHashMap<>();

    public static JobInfo submit(Job job) {
        JobInfo info = new JobInfo(job);
        // The entry is stored before the thread starts, so get and cancel find it as soon as
        // submit returns. A second job with the same id replaces the first entry.
        JOBS.put(job.getId(), info);
        Thread thread = new Thread(() -> run(info), job.getTitle());
        thread.start();
        return info;
    }

    private static void run(JobInfo info) {
        Job job = info.getJob();
        SignalManager.enter(job.getId());
        try {
            job.run();
            info.finish("COMPLETED", job.getJobSummary());
        } catch (TaskCancelException e) {
            info.finish("CANCELED", e.getMessage());
        } catch (Throwable e) {
            info.finish("FAILED", StringUtil.getCascadeMessage(e));
        } finally {
            // Runs on every outcome, clearing the thread's job id and any cancel flag, so a later
            // job with the same id does not start out canceled.
            SignalManager.leave(job.getId());
        }
    }

    public static List<JobInfo> getJobsWithOwnerId(long ownerId) {
        List<JobInfo> jobs = new ArrayList<>();
        for (JobInfo info : JOBS.values()) {
            if (info.getJob().getOwnerId() == ownerId && info.isRunning()) {
                jobs.add(info);
            }
        }
        return jobs;
    }

    public static JobInfo get(long jobId) {
        return JOBS.get(jobId);
    }

    public static void cancel(long jobId) {
        JobInfo info = JOBS.get(jobId);
        // Cancelling only raises a flag. The job stops only when its own code calls
        // SignalManager.checkCancelSignal, and an ended job is ignored.
        if (info != null && info.isRunning()) {
            SignalManager.cancel(jobId);
        }
    }
}
