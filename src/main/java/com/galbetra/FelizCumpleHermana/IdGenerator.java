package com.galbetra.FelizCumpleHermana;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new id on each call, for example as a PendingIntent request code.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
