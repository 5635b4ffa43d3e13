/*
 * Supplies POP3 connections to the connector framework. Loading the class registers the POP3
 * receive and search script functions, create wraps a configuration in a new
 * Pop3ConnectionWrapper, and test hands the check to that wrapper.
 */
package kd.isc.iscb.platform.core.connector.email;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.email.functions.Pop3Receive;
import kd.isc.iscb.platform.core.connector.email.functions.Pop3Search;
import kd.isc.iscb.util.script.Script;

public final class Pop3ConnectionFactory implements ConnectionFactory {
	static {
		Script.register(new Pop3Receive());
		Script.register(new Pop3Search());
	}

	@Override
	public ConnectionWrapper create(DynamicObject cfg) {
		// Each call gives the wrapper a freshly built factory instead of this instance, and the
		// configuration is passed through unchanged.
		return new Pop3ConnectionWrapper(new Pop3ConnectionFactory(), cfg);
	}

	@Override
	public void test(ConnectionWrapper cn) {
		// Called before the connection is opened.
		cn.ensureFluidControl();
		// The cast assumes the wrapper was created by this factory.
		Pop3ConnectionWrapper pop3Cn = (Pop3ConnectionWrapper) cn;
		pop3Cn.test();
	}
}
