package kd.isc.iscb.util.connector.s;

import kd.isc.iscb.util.dt.D;

public class QueryList {
    private static final int DEFAULT_MAX_SIZE = 64 * 1024 * 1024;

    /**
     * The most bytes a query result may hold: the JVM property ISC_QUERY_MAX_SIZE, 64 MB when not
     * set.
     */
    public static int getResultSetMaxSize() {
        String size = D.s(System.getProperty("ISC_QUERY_MAX_SIZE"));
        return size == null ? DEFAULT_MAX_SIZE : D.i(size);
    }
}
