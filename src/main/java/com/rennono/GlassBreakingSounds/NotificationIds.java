/*
 * A single AtomicInteger counter hands out ids. It starts over at 1000 in every new process, so
 * ids are not stable across restarts.
 */
package com.rennono.GlassBreakingSounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids for notifications and PendingIntent request codes, unique within the process.
 */
public final class NotificationIds {

    /**
     * Ids start high, away from the small fixed ids used elsewhere.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1000);

    private NotificationIds() {
    }

    /**
     * Returns a new id on every call; safe from any thread.
     */
    public static int nextId() {
        // getAndIncrement returns the old value: 1000, then 1001, and so on.
        return NEXT_ID.getAndIncrement();
    }
}
