/*
 * Lets scripts receive mail over POP3 as pop3_receive: it casts the first of two arguments to a
 * Pop3ConnectionWrapper and returns what its receive method gives for the converted second
 * argument.
 */
package kd.isc.iscb.platform.core.connector.email.functions;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.email.Pop3ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public class Pop3Receive implements NativeFunction{

	public Object call(ScriptContext ctx, Object[] args) {
		if (args != null && args.length == 2) {
			Pop3ConnectionWrapper cn = (Pop3ConnectionWrapper) args[0];
			try {
				return cn.receive(D.s(args[1]));
			} catch (Exception e) {
				// Both checked and unchecked errors from receive come back as IscBizException,
				// with the original kept as the cause.
				throw new IscBizException(e);
			}
		}
		throw new IscBizException(ResManager.loadKDString("参数个数不匹配。", "Pop3Receive_0", "isc-iscb-connector-email", new Object[0]));
	}
	
	public String name() {
		return "pop3_receive";
	}
}
