/*
 * The engine thread writes state and message, and other threads read them.
 */
package kd.isc.iscb.platform.core.job;

/**
 * A submitted job and where it stands: RUNNING, then COMPLETED, FAILED or CANCELED.
 */
public class JobInfo {
    private final Job job;
    private volatile String state = "RUNNING";
    private volatile String message;

    JobInfo(Job job) {
        this.job = job;
    }

    public long getId() {
        return job.getId();
    }

    public String getTitle() {
        return job.getTitle();
    }

    public Job getJob() {
        return job;
    }

    public String getState() {
        return state;
    }

    public boolean isRunning() {
        return "RUNNING".equals(state);
    }

    public String getMessage() {
        return message;
    }

    void finish(String state, String message) {
        // The message is written before the volatile state, so a reader that sees an end state
        // also sees its message.
        this.message = message;
        this.state = state;
    }
}
