/*
 * Builds SMTP connection wrappers from a configuration object and tests them by opening a
 * transport; loading the class also registers the SmtpSend script function.
 */
package kd.isc.iscb.platform.core.connector.email;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.email.functions.SmtpSend;
import kd.isc.iscb.util.script.Script;

public final class SmtpConnectionFactory implements ConnectionFactory {

    static {
        // Runs once at class initialization, so SmtpSend is registered before any wrapper comes
        // from create.
        Script.register(new SmtpSend());
    }

    @Override
    public ConnectionWrapper create(DynamicObject cfg) {
        // Each wrapper receives a new factory instance, not this one.
        return new SmtpConnectionWrapper(new SmtpConnectionFactory(), cfg);
    }

    @Override
    public void test(ConnectionWrapper cn) {
        // Fluid control is checked before connecting. The cast assumes the wrapper came from
        // create.
        cn.ensureFluidControl();
        SmtpConnectionWrapper smtpCn = (SmtpConnectionWrapper) cn;
        smtpCn.test();
    }

}
