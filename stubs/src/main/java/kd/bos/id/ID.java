// Stand-in for the platform's id generator.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public final class ID {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis());

    private ID() {
    }

    /**
     * Unique only within this JVM, unlike the platform's ids: the counter starts at the start-up
     * time in milliseconds, so two processes can hand out the same id.
     */
    public static long genLongId() {
        return NEXT.incrementAndGet();
    }
}
