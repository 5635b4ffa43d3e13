/*
 * Stand-in for the host platform's request context: user, account and tenant of the current
 * thread, from the system properties kd.bos.user, kd.bos.account and kd.bos.tenant.
 */
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final String userId;
    private final String accountId;
    private final String tenantId;

    public RequestContext(String userId, String accountId, String tenantId) {
        this.userId = userId;
        this.accountId = accountId;
        this.tenantId = tenantId;
    }

    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext(System.getProperty("kd.bos.user", "1"),
                    System.getProperty("kd.bos.account", "isc_account"), System.getProperty("kd.bos.tenant", "isc_tenant"));
            CURRENT.set(rc);
        }
        return rc;
    }

    static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    public String getUserId() {
        return userId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }
}
