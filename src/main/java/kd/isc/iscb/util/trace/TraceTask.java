/*
 * A unit of work that a caller runs for one result.
 */
package kd.isc.iscb.util.trace;

public interface TraceTask {
    Object invoke();
}
