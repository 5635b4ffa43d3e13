/*
 * Stand-in for the service flow parser: a released flow's input variables are the names listed in
 * the stored flow's input_params, in that order.
 */
package kd.isc.iscb.platform.core.sf;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.Variable;

public class ServiceFlowParser {

    public static Flow getFlow(long releasedId) {
        DynamicObject flow = BusinessDataServiceHelper.loadSingle("isc_service_flow", new QFilter[]{new QFilter("released_id", "=", releasedId)});
        if (flow == null) {
            throw new IllegalArgumentException("no released flow " + releasedId);
        }
        List<Variable> vars = new ArrayList<>();
        String params = flow.getString("input_params");
        for (String name : params == null ? new String[0] : params.split(",")) {
            if (!name.trim().isEmpty()) {
                vars.add(new Variable(name.trim()));
            }
        }
        return new Flow(vars);
    }
}
