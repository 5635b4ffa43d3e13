/*
 * Names the conversion modes that ResourceRouteFactory compares, by name, against its mode string.
 */
package kd.isc.iscb.platform.core.dts.replica;

public enum ConvertMode {
    cover,
    copy,
    reset_trace;

}
