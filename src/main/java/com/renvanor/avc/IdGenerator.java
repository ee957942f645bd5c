package com.renvanor.avc;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents that differ only in their extras do not
 * replace each other.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        // The first call returns 1; atomic, so concurrent callers never get the same value.
        return lastId.incrementAndGet();
    }
}
