package kd.isc.iscb.platform.core.imp;

import kd.isc.iscb.platform.core.job.Job;

/**
 * A job over the resource files of one record: the record id is the job id, its owner and its
 * parameter.
 */
public abstract class AbstractFileResourceJob implements Job {
    private final long id;
    private final String title;

    protected AbstractFileResourceJob(long id, String title) {
        this.id = id;
        this.title = title;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public long getOwnerId() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getParam() {
        return String.valueOf(id);
    }
}
