/*
 * Runs external and script APIs, looked up by number, through IscApicUtil.invoke, with either
 * positional or named arguments. Each invoke method looks up the metadata, creates the
 * DataSourceResource connection pool, and disposes of it in a finally block, so the pool is
 * released even when the invocation throws. Only invokeScriptApi2 rejects an unknown number with
 * an IscBizException. invokeBOSExternalService requires a caller app id and reuses
 * invokeScriptApi2 with that id as the caller.
 */
package kd.isc.iscb;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.apic.ExternalApiMeta;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.apic.ScriptApiMeta;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.service.IscApicService;
import kd.isc.iscb.util.except.IscBizException;

public class IscApicServiceImpl implements IscApicService {
	
	@Override
	public Object invokeExternalApi(String number, Object[] args, String caller) {
		ExternalApiMeta schema = ExternalApiMeta.getByNumber(number);
		// The pool is created after the metadata lookup, so a failing lookup leaves no pool to
		// dispose.
		DataSourceResource.createConnectionPool();
		try {
			return IscApicUtil.invoke(schema, args, caller);
		} finally {
			DataSourceResource.disposeConnectionPool(); 
		}
	}

	@Override
	public Object invokeExternalApi2(String number, Map<String, Object> args, String caller) {
		ExternalApiMeta schema = ExternalApiMeta.getByNumber(number);
		DataSourceResource.createConnectionPool();
		try {
			return IscApicUtil.invoke(schema, args, caller);
		} finally {
			DataSourceResource.disposeConnectionPool(); 
		}
	}

	@Override
	public Object invokeScriptApi(String number, Object[] args, String caller) {
		ScriptApiMeta schema = ScriptApiMeta.getByNumber(number);
		DataSourceResource.createConnectionPool();
		try {
			return IscApicUtil.invoke(schema, args, caller);
		} finally {
			DataSourceResource.disposeConnectionPool(); 
		}
	}

	@Override
	public Object invokeScriptApi2(String number, Map<String, Object> args, String caller) {
		ScriptApiMeta schema = ScriptApiMeta.getByNumber(number);
		// The null check runs before the pool is created, so an unknown number fails fast and its
		// code appears in the message.
		if (schema == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("没有找到编码为【%s】的自定义API对象。",
					"IscApicServiceImpl_1", "isc-api-msservice", new Object[0]), number));
		}
		DataSourceResource.createConnectionPool();
		try {
			return IscApicUtil.invoke(schema, args, caller);
		} finally {
			DataSourceResource.disposeConnectionPool(); 
		}
	}

	@Override
	public Object invokeBOSExternalService(String callerAppId, String number, Map<String, Object> args) {
		if (callerAppId == null) {
			throw new IscBizException(ResManager.loadKDString("调用者appId不能为空",
					"IscApicServiceImpl_2", "isc-api-msservice", new Object[0]));
		}
		// The app id becomes the caller argument of invokeScriptApi2.
		return invokeScriptApi2(number, args, callerAppId);
	}

}
