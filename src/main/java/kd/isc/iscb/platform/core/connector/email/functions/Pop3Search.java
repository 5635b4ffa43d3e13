/*
 * Lets scripts search over POP3 as pop3_search: given a Pop3ConnectionWrapper and three more
 * values, it returns the wrapper's search result and turns any failure there into an
 * IscBizException.
 */
package kd.isc.iscb.platform.core.connector.email.functions;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.email.Pop3ConnectionWrapper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public class Pop3Search  implements NativeFunction {

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Unlike the receive functions, the three search values are not converted, so search gets
		// whatever types the script supplied.
		if (args != null && args.length == 4) {
			Pop3ConnectionWrapper cn = (Pop3ConnectionWrapper) args[0];
			try {
				return cn.search(args[1], args[2], args[3]);
			} catch (Exception e) {
				throw new IscBizException(e);
			}
		}
		throw new IscBizException(ResManager.loadKDString("参数个数不匹配。", "Pop3Search_0", "isc-iscb-connector-email", new Object[0]));
	}

	@Override
	public String name() {
		return "pop3_search";
	}
}
