/*
 * Lets scripts receive mail over IMAP under the name imap_receive: the first argument must be an
 * ImapConnectionWrapper, and the second is converted and passed to its receive method, whose
 * result is returned unchanged.
 */
package kd.isc.iscb.platform.core.connector.email.functions;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.email.ImapConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public class ImapReceive implements NativeFunction {

	public Object call(ScriptContext ctx, Object[] args) {
		// A null array or any count other than two skips straight to the argument-count error
		// below.
		if (args != null && args.length == 2) {
			ImapConnectionWrapper cn = (ImapConnectionWrapper) args[0];
			try {
				return cn.receive(D.s(args[1]));
			} catch (Exception e) {
				throw new IscBizException(e);
			}
		}
		throw new IscBizException(ResManager.loadKDString("参数个数不匹配。", "ImapReceive_0", "isc-iscb-connector-email", new Object[0]));
	}

	@Override
	public String name() {
		return "imap_receive";
	}

}
