/*
 * JobEngine keys its table by getId, lists by getOwnerId, names the thread after getTitle, calls
 * run, and records getJobSummary as the message of a completed job.
 */
package kd.isc.iscb.platform.core.job;

/**
 * A background job, run by JobEngine on its own thread.
 */
public interface Job extends Runnable {
    long getId();

    /**
     * JobEngine.getJobsWithOwnerId matches jobs on this value.
     */
    long getOwnerId();

    String getTitle();

    String getParam();

    JobFactory getFactory();

    Progress getRealtimeProgress();

    String getJobSummary();

    String refreshProgress();

    class Progress {
        private final int total;
        private final int completed;
        private final String description;

        public Progress(int total, int completed, String description) {
            this.total = total;
            this.completed = completed;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }
}
