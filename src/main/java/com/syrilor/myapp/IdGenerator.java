/*
 * One shared atomic counter starting at 1000 yields increasing int codes across threads; the first
 * call returns 1001.
 */
package com.syrilor.myapp;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes, a fresh one on every call.
 */
public class IdGenerator {
    private static final AtomicInteger next = new AtomicInteger(1000);

    public static int nextId() {
        return next.incrementAndGet();
    }
}
