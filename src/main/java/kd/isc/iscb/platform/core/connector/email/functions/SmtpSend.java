/*
 * Lets scripts send mail as smtp_send: it casts the second and third arguments to raw maps and
 * hands them to an SmtpConnectionWrapper's send method, returning its result.
 */
package kd.isc.iscb.platform.core.connector.email.functions;

import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.email.SmtpConnectionWrapper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public class SmtpSend implements NativeFunction {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object call(ScriptContext ctx, Object[] args) {
		// Exactly three arguments are needed; any other count, or a null array, ends in the
		// argument-count error.
		if (args != null && args.length == 3) {
			SmtpConnectionWrapper cn = (SmtpConnectionWrapper) args[0];
			try {
				// A non-Map argument throws ClassCastException inside the try, so it surfaces
				// wrapped as IscBizException.
				return cn.send((Map) args[1], (Map) args[2]);
			} catch (Exception e) {
				throw new IscBizException(e);
			}
		}
		throw new IscBizException(ResManager.loadKDString("参数个数不匹配。", "SmtpSend_0", "isc-iscb-connector-email", new Object[0]));
	}

	@Override
	public String name() {
		return "smtp_send";
	}

}
