/*
 * Issues request codes from one process-wide atomic counter, so concurrent callers never share a
 * code; the first call returns 1.
 */
package com.obrovio.cliff2020;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    /**
     * A request code not handed out before in this process, so that no two PendingIntents
     * replace each other.
     */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
