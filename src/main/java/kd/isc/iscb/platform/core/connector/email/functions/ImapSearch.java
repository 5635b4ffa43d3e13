/*
 * Lets scripts search an IMAP mailbox as imap_search, passing three raw arguments to the wrapper's
 * search and returning its result.
 */
package kd.isc.iscb.platform.core.connector.email.functions;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.email.ImapConnectionWrapper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public class ImapSearch implements NativeFunction {

	public Object call(ScriptContext ctx, Object[] args) {
		// Needs exactly four arguments: the connection, then the three search values in order.
		if (args != null && args.length == 4) {
			ImapConnectionWrapper cn = (ImapConnectionWrapper) args[0];
			try {
				return cn.search(args[1], args[2], args[3]);
			} catch (Exception e) {
				// Only failures inside search are wrapped here; a first argument of the wrong type
				// fails at the cast above, outside this try.
				throw new IscBizException(e);
			}
		}
		throw new IscBizException(ResManager.loadKDString("参数个数不匹配。", "ImapSearch_0", "isc-iscb-connector-email", new Object[0]));
	}

	@Override
	public String name() {
		return "imap_search";
	}

}
