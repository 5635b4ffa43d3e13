package kd.isc.iscb.service;

import java.util.List;
import java.util.Map;

public interface IscFlowService {

	/**
	 * execute and execute2 return a result map; start and start2 return a long, the type getState,
	 * retry and terminate take.
	 */
	Map<String, Object> execute(String triggerType);

	Map<String, Object> execute(String triggerType, List<Object> events);

	Map<String, Object> execute2(String triggerType, Map<String, Object> params);

	public void release(String triggerType);

	long start(String triggerType);

	long start(String triggerType, List<Object> events);

	long start2(String triggerType, Map<String, Object> params);

	Map<String, Object> getState(long procInstId);

	boolean retry(long procInstId);

	boolean terminate(long procInstId);
}
