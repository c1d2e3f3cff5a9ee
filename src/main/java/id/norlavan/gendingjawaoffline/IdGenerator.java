/*
 * Hands out process-wide ids from one shared atomic counter.
 */
package id.norlavan.gendingjawaoffline;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique ids, such as PendingIntent request codes, for the life of the process. */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {}

    /** 1, 2, 3, ...: each call returns a larger id than the one before. */
    public static int next() {
        // incrementAndGet is atomic, so concurrent callers never get the same id.
        return lastId.incrementAndGet();
    }
}
