/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.logging;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A correlation id of the current thread that the log lines carry.
 */
public class LogID {

    private static final AtomicLong NEXT = new AtomicLong();

    private static final ThreadLocal<String> ID = new ThreadLocal<>();

    public static void reset() {
        ID.set( Long.toString( NEXT.incrementAndGet(), 36 ) );
    }

    /**
     * @return the id of the current thread or null
     */
    static String current() {
        return ID.get();
    }
}
