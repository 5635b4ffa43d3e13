/*
 * Runs and starts service flows by number, with either a positional input list or a map of named
 * parameters. execute2 and start2 resolve the flow's released id and load that flow's input
 * variables. They then turn the map into a list ordered like those variables and delegate to the
 * list-based execute or start, which call ServiceFlowHelper inside TraceStack.trace. The getState,
 * retry, terminate and release methods forward directly to ServiceFlowHelper.
 */
package kd.isc.iscb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.ServiceFlow;
import kd.isc.iscb.platform.core.sf.ServiceFlowHelper;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.service.IscFlowService;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.trace.TraceTask;

public class IscFlowServiceImpl implements IscFlowService {

	public Map<String, Object> execute(String number) {
		// The no-input overload passes an empty list, not null.
		return execute(number, Collections.emptyList());
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> execute(final String number, final List<Object> inputs) {
		return (Map<String, Object>) TraceStack.trace(Caller.MicroSVC, new TraceTask() {
			@Override
			public Object invoke() {
				return ServiceFlowHelper.execute(number, inputs);
			}
		});
	}

	@Override
	public Map<String, Object> execute2(String number, Map<String, Object> params) {
		// An unknown number throws here, before the parameter map is checked.
		Long flowReleasedId = getFlowReleasedId(number);
		List<Object> inputs = getInputs(params, flowReleasedId);
		return execute(number, inputs);
	}

	public void release(String number) {
		ServiceFlowHelper.release(number);
	}

	public long start(String number) {
		return start(number, Collections.emptyList());
	}

	public long start(final String number, final List<Object> inputs) {
		// start returns the instance id that ServiceFlowHelper.start gives back.
		return (Long) TraceStack.trace(Caller.MicroSVC, new TraceTask() {
			@Override
			public Object invoke() {
				return ServiceFlowHelper.start(number, inputs);
			}
		});
	}

	@Override
	public long start2(String number, Map<String, Object> params) {

		Long flowReleasedId = getFlowReleasedId(number);
		List<Object> inputs = getInputs(params, flowReleasedId);
		return start(number, inputs);
	}

	public Map<String, Object> getState(long instId) {
		return ServiceFlowHelper.getState(instId);
	}

	public boolean retry(long instId) {
		return ServiceFlowHelper.retry(instId);
	}

	public boolean terminate(long instId) {
		return ServiceFlowHelper.terminate(instId);
	}

	/**
	 * 获取已发布的服务流id
	 * 
	 * @param number 服务流编码
	 * @return 已发布的服务流id
	 */
	private Long getFlowReleasedId(String number) {
		// Resolves by number and returns the released flow id, which getInputs uses to load the
		// input variables.
		ServiceFlow flow = ServiceFlow.getSchema(number);
		if (flow == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("未找到编码是%s的服务流程。",
					"IscFlowServiceImpl_0", "isc-api-msservice", new Object[0]), number));
		}
		return flow.getReleasedFlowId();
	}

	/**
	 * 获取服务流变量list
	 */
	private List<Object> getInputs(Map<String, Object> data, long flowId) {
		// 入参验证
		checkInputParams(data);
		// 获取variable
		Flow flow = ServiceFlowParser.getFlow(flowId);
		// The variable order fixes the input order. With variables [a, b], the map {b:2, a:1}
		// becomes [1, 2].
		List<? extends Variable> vars = flow.getInputVariables();
		// 组装List<Object> inputs
		List<Object> inputs = new ArrayList<Object>(vars.size());
		// 不存在或者未传入的参数list
		List<String> unPassedParams = new ArrayList<>(vars.size());
		// Fills inputs and unPassedParams in one pass; each variable lands in exactly one of the
		// two lists.
		convertToInputs(data, vars, inputs, unPassedParams);
		// 有未传入的参数时报错
		if (unPassedParams.size() > 0) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("参数不正确，请检查传参中是否含有参数：%s", "IscFlowServiceImpl_1", "isc-api-msservice", new Object[0]),
					String.join(",", unPassedParams)));
		}

		return inputs;
	}

	/**
	 * 获取参数值
	 */
	private void convertToInputs(Map<String, Object> data, List<? extends Variable> vars, List<Object> inputs,
			List<String> notExistParams) {
		for (Variable v : vars) {
			String name = v.getName();
			Object o = data.get(name);
			// A key that is present with a null value is accepted and passes null. Only an absent
			// key counts as missing, and containsKey is consulted only when the value is null.
			if (o == null && !data.containsKey(name)) {
				notExistParams.add(name);
			} else {
				inputs.add(o);
			}
		}
	}

	/**
	 * 校验Map<String, Object> data
	 */
	private void checkInputParams(Map<String, Object> data) {
		// A null map is rejected before any variable lookup, so data.get never runs on null.
		if (data == null) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("输入参数为null，请传入流程变量输入参数", "IscFlowServiceImpl_2", "isc-api-msservice", new Object[0])));
		}
	}
}
