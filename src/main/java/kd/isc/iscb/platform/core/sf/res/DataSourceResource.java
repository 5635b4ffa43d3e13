package kd.isc.iscb.platform.core.sf.res;

import java.util.ArrayList;
import java.util.List;

/**
 * The connections a call opens on its thread, closed together when the call ends.
 */
public class DataSourceResource {
    private static final ThreadLocal<List<AutoCloseable>> POOL = new ThreadLocal<>();

    public static void createConnectionPool() {
        POOL.set(new ArrayList<>());
    }

    public static void register(AutoCloseable connection) {
        List<AutoCloseable> pool = POOL.get();
        if (pool != null) {
            pool.add(connection);
        }
    }

    public static void disposeConnectionPool() {
        List<AutoCloseable> pool = POOL.get();
        POOL.remove();
        for (AutoCloseable c : pool == null ? new ArrayList<AutoCloseable>() : pool) {
            try {
                c.close();
            } catch (Exception e) {
                // closing the rest goes on
            }
        }
    }
}
