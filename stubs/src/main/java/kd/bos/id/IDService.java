/*
 * Stand-in for the host platform's id service: increasing ids from the clock and a sequence.
 */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class IDService {
    private static final IDService INSTANCE = new IDService();

    private final AtomicLong last = new AtomicLong();

    public static IDService get() {
        return INSTANCE;
    }

    public long genLongId() {
        final long now = System.currentTimeMillis() << 12;
        return last.updateAndGet(prev -> Math.max(prev + 1, now));
    }
}
