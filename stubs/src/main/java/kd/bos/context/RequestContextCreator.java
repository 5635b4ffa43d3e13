/*
 * Stand-in for the host platform's context creator: makes the given context the current one.
 */
package kd.bos.context;

public class RequestContextCreator {
    public static RequestContext restoreForMQ(RequestContext rc) {
        RequestContext.set(rc);
        return rc;
    }
}
