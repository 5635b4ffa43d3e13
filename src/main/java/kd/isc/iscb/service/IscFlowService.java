/*
 * Flow contract where the execute overloads return a map and the start overloads return a long,
 * while getState, retry and terminate take a long instance id and release takes a number.
 */
package kd.isc.iscb.service;

import java.util.List;
import java.util.Map;

public interface IscFlowService {

	Map<String, Object> execute(String number);

	Map<String, Object> execute(String number, List<Object> inputs);

	Map<String, Object> execute2(String number, Map<String, Object> params);

	public void release(String number);

	long start(String number);

	long start(String number, List<Object> inputs);

	long start2(String number, Map<String, Object> params);

	Map<String, Object> getState(long instId);

	boolean retry(long instId);

	boolean terminate(long instId);
}
