/*
 * Data flows are enabled, disabled and started by name, and the state, retry and terminate calls
 * take a process instance id.
 */
package kd.isc.iscx.service;

import java.util.List;
import java.util.Map;

public interface IscDataFlowService {
	public void enable(String name);
	public void disable(String name);

    /**
     * startX takes a list of source rows, where start takes one map.
     */
    long startX(String name, List<Map<String, Object>> sourceData);

	long start(String name, Map<String, Object> sourceData);

	Map<String, Object> getState(long procInstId);

	boolean retry(long procInstId);

	void tryTerminate(long procInstId);
}
