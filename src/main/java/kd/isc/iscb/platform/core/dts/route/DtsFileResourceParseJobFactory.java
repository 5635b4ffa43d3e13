/*
 * Registers the "DS_PARSE" job type for the job engine. restore rebuilds a DtsFileResourceParseJob
 * from the stored title and the param, which it reads as a long id, and ties these jobs to the
 * isc_source_convert entity.
 */
package kd.isc.iscb.platform.core.dts.route;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

public class DtsFileResourceParseJobFactory implements JobFactory {
    @Override
    public String getType() {
        return "DS_PARSE";
    }

    @Override
    public Job restore(String title, String param) {
        return new DtsFileResourceParseJob(D.l(param), title);
    }

    @Override
    public String getOwnerEntity() {
        return "isc_source_convert";
    }
}
