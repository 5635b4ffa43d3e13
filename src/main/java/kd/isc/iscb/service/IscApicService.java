/*
 * Calls external or script APIs by number with positional or named arguments and a caller, and BOS
 * external services by caller app id.
 */
package kd.isc.iscb.service;

import java.util.Map;

public interface IscApicService {

	Object invokeExternalApi(String number, Object[] args, String caller);

	Object invokeExternalApi2(String number, Map<String, Object> args, String caller);

	Object invokeScriptApi(String number, Object[] args, String caller);

	Object invokeScriptApi2(String number, Map<String, Object> args, String caller);

	Object invokeBOSExternalService(String callerAppId, String number, Map<String, Object> args);
}
