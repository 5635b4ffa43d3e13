/*
 * Common contract of the routes that ResourceRouteFactory builds: convert one record into a
 * ConvertResult.
 */
package kd.isc.iscb.platform.core.dts.replica;

public interface ResourceRoute {

    ConvertResult convert();
}
