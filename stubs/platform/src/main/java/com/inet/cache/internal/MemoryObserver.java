/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.cache.internal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.inet.cache.MemoryListener;
import com.inet.logging.LogManager;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

/**
 * Watches the heap: while the used part of the maximum heap is at or above LOW_MEMEORY_THRESHOLD, each check tells
 * the listeners onLowMemory with the bytes above the threshold; the first check below it tells them onGoodMemory.
 * The host starts the periodic check with the settings memory.lowthreshold and memory.checkinterval.
 */
public class MemoryObserver {

    /** Fraction (0..1) of the maximum heap in use from which memory counts as low. */
    public static double LOW_MEMEORY_THRESHOLD = 0.85;

    private static final List<MemoryListener> LISTENERS = new CopyOnWriteArrayList<>();

    private static boolean low;

    private static DefaultTimerTask checker;

    /**
     * @param listener told about low and good memory from the next check on
     */
    public static void addListener(MemoryListener listener) {
        LISTENERS.add(listener);
    }

    /**
     * Starts the periodic check, replacing one that runs.
     * @param threshold the low-memory threshold, a fraction of the maximum heap
     * @param intervalMillis the time between two checks
     */
    public static synchronized void start(double threshold, long intervalMillis) {
        stop();
        LOW_MEMEORY_THRESHOLD = threshold;
        checker = new DefaultTimerTask() {
            @Override
            public void runImpl() {
                check();
            }
        };
        DefaultTimer.getInstance().schedule(checker, intervalMillis, intervalMillis);
    }

    /**
     * Stops the periodic check.
     */
    public static synchronized void stop() {
        if (checker != null) {
            checker.cancel();
            checker = null;
        }
        low = false;
    }

    /**
     * Measures the heap once and tells the listeners.
     */
    public static synchronized void check() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        long limit = (long)(runtime.maxMemory() * LOW_MEMEORY_THRESHOLD);
        boolean wasLow = low;
        low = used >= limit;
        for (MemoryListener listener : LISTENERS) {
            try {
                if (low) {
                    listener.onLowMemory(used - limit);
                } else if (wasLow) {
                    listener.onGoodMemory();
                }
            } catch (RuntimeException e) {
                LogManager.getApplicationLogger().error(e);
            }
        }
    }
}
