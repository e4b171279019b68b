package net.mivorio.dev24266.app186185;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes for PendingIntents, a new one on each call, so that no two merge. */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int nextId() {
        // Starts at 1, and concurrent callers still get distinct ids.
        return lastId.incrementAndGet();
    }
}
