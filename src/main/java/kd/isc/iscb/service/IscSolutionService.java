/*
 * Declares subscribing to a solution by its id and deploying a list of resource ids, with
 * selectDeploy2 adding two override flags.
 */
package kd.isc.iscb.service;

import java.util.List;
import java.util.Map;

public interface IscSolutionService {

    Map<String, Object> subscribe(long solutionId);

    Long selectDeploy(long solutionId, List<String> resIds);

    Long selectDeploy2(long solutionId, List<String> resIds, boolean mainOverride, boolean refOverride);
}
