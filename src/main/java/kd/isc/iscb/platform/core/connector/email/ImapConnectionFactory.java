/*
 * Supplies IMAP connections to the connector framework. Loading the class registers the IMAP
 * receive and search script functions, create wraps a configuration in a new
 * ImapConnectionWrapper, and test runs that wrapper's connect-and-close check.
 */
package kd.isc.iscb.platform.core.connector.email;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.email.functions.ImapReceive;
import kd.isc.iscb.platform.core.connector.email.functions.ImapSearch;
import kd.isc.iscb.util.script.Script;

public final class ImapConnectionFactory implements ConnectionFactory {
	static {
		// The static block runs once, when the class is first initialized, so these functions are
		// registered before create can return any wrapper.
		Script.register(new ImapReceive());
		Script.register(new ImapSearch());
	}

	@Override
	public ConnectionWrapper create(DynamicObject cfg) {
		return new ImapConnectionWrapper(new ImapConnectionFactory(), cfg);
	}

	@Override
	public void test(ConnectionWrapper cn) {
		// Called before the connection is opened.
		cn.ensureFluidControl();
		// The cast assumes the wrapper was created by this factory.
		ImapConnectionWrapper imapCn = (ImapConnectionWrapper) cn;
		imapCn.test();
	}

}
