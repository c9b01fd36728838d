package com.daltalin.satar;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * PendingIntent request codes; each one differs, so PendingIntents made with them never replace
 * each other.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        // The counter is atomic, so calls from several threads still get distinct codes. The first
        // code is 1.
        return lastCode.incrementAndGet();
    }
}
