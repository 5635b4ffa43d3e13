/*
 * Delegates subscription and selective deployment of a solution, by its id, to SolutionUtil.
 */
package kd.isc.iscb;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.solution.SolutionUtil;
import kd.isc.iscb.service.IscSolutionService;

/**
 * 解决方案订阅实现类
 */
public class IscSolutionServiceImpl implements IscSolutionService {

	@Override
	public Map<String, Object> subscribe(long solutionId) {
		return SolutionUtil.subscribeById(solutionId);
	}

	@Override
	public Long selectDeploy(long solutionId, List<String> resIds) {
		// Deploys the selected resources with both override flags false, which selectDeploy2 lets
		// the caller set.
		return SolutionUtil.selectDeploy(solutionId, resIds, false, false);
	}

	@Override
	public Long selectDeploy2(long solutionId, List<String> resIds, boolean mainOverride, boolean refOverride) {
		return SolutionUtil.selectDeploy(solutionId, resIds, mainOverride, refOverride);
	}
}
