package kd.isc.iscb.platform.core.util;

import kd.bos.context.RequestContext;

public class ContextUtil {
    private static final String ADMIN_USER = "1";

    /**
     * A context of the account and tenant, run as the administrator.
     */
    public static RequestContext createRequestContext(String accountId, String tenantId) {
        return new RequestContext(ADMIN_USER, accountId, tenantId);
    }
}
