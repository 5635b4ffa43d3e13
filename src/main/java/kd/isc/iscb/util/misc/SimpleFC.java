/*
 * Keeps one limiter per key in a shared map. setMaxTpsByKey replaces a key's limiter and so resets
 * its count, and visitByKey blocks the calling thread inside visit until the current second has
 * room.
 */
package kd.isc.iscb.util.misc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Flow control: at most the set number of visits a second per key; a visit past it waits for the
 * next second.
 */
public class SimpleFC {
    private static final Map<String, SimpleFC> CONTROLS = new ConcurrentHashMap<>();

    private final int maxTps;
    private long second;
    private int count;

    private SimpleFC(int maxTps) {
        this.maxTps = maxTps;
    }

    public static void setMaxTpsByKey(String key, int maxTps) {
        CONTROLS.put(key, new SimpleFC(maxTps));
    }

    public static void visitByKey(String key) {
        SimpleFC fc = CONTROLS.get(key);
        // Unknown keys, and limits of zero or below, are not throttled.
        if (fc != null && fc.maxTps > 0) {
            fc.visit();
        }
    }

    /**
     * synchronized makes visitors of one key queue up, and a sleeping visitor keeps the lock, so
     * the others wait behind it.
     */
    private synchronized void visit() {
        while (true) {
            long now = System.currentTimeMillis();
            // Counts per wall-clock second, not a sliding window: with a limit of 2, visits at 0.9
            // s, 0.95 s, 1.0 s and 1.05 s all pass.
            if (now / 1000 != second) {
                second = now / 1000;
                count = 0;
            }
            if (count < maxTps) {
                count++;
                return;
            }
            try {
                // Sleeps to the next second boundary, 300 ms when now % 1000 is 700, then checks
                // again.
                Thread.sleep(1000 - now % 1000);
            } catch (InterruptedException e) {
                // The interrupt status is restored before the visit fails.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }
}
