package kd.isc.iscb.service;

import java.util.List;
import java.util.Map;

public interface IscSolutionService {

    Map<String, Object> subscribe(long solutionId);

    Long selectDeploy(long solutionId, List<String> deployObjIds);

    Long selectDeploy2(long solutionId, List<String> deployObjIds, boolean todoEvent, boolean todoDelete);
}
