/*
 * Registers the data-source conversion job as type DS_CONVERT for the owner entity
 * isc_source_convert, and rebuilds it from its title and parameter.
 */
package kd.isc.iscb.platform.core.dts.route;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class DataSourceConvertJobFactory implements JobFactory {

    @Override
    public String getOwnerEntity() {
        return "isc_source_convert";
    }

    public String getType() {
        return "DS_CONVERT";
    }

    public Job restore(String title, String param) {
        return new DataSourceConvertJob(param, title);
    }
}
