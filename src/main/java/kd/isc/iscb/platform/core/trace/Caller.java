/*
 * Callers that TraceStack.trace pushes; MicroSVC is the only one.
 */
package kd.isc.iscb.platform.core.trace;

public enum Caller {
    MicroSVC
}
