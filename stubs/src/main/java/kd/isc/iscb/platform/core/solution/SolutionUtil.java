/*
 * Stand-in for solution deployment: subscriptions and deployments are recorded with their
 * solution, resources and options.
 */
package kd.isc.iscb.platform.core.solution;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.stubs.EngineRecords;

public class SolutionUtil {
    private static final EngineRecords RECORDS = new EngineRecords("solution");

    public static Map<String, Object> subscribeById(long solutionId) {
        Map<String, Object> subscription = new HashMap<>();
        subscription.put("solution_id", solutionId);
        subscription.put("state", "subscribed");
        RECORDS.add(subscription);
        return subscription;
    }

    public static Long selectDeploy(long solutionId, List<String> resIds, boolean mainOverride, boolean refOverride) {
        Map<String, Object> deploy = new HashMap<>();
        deploy.put("solution_id", solutionId);
        deploy.put("res_ids", resIds);
        deploy.put("main_override", mainOverride);
        deploy.put("ref_override", refOverride);
        deploy.put("state", "deployed");
        return RECORDS.add(deploy);
    }
}
