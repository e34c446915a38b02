/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.thread.timer;

import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared timer of the server: its tasks run on a small pool of threads, so one slow task does not hold back the
 * others.
 */
public abstract class DefaultTimer {

    private static final DefaultTimer INSTANCE = new DefaultTimer() {

        private final AtomicInteger count = new AtomicInteger();

        private final ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(4, runnable -> {
            Thread t = new Thread(runnable, "DefaultTimer-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });

        {
            pool.setRemoveOnCancelPolicy(true);
        }

        @Override
        public void schedule(DefaultTimerTask task, Date time) {
            task.future = pool.schedule(task, Math.max(0, time.getTime() - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        }

        @Override
        public void schedule(DefaultTimerTask task, long delay, long period) {
            task.future = pool.scheduleWithFixedDelay(task, delay, period, TimeUnit.MILLISECONDS);
        }
    };

    public static DefaultTimer getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the task once at the time; a time in the past runs it at once.
     */
    public abstract void schedule(DefaultTimerTask task, Date time);

    /**
     * Runs the task after the delay and then again and again, each time the period (ms) after the last run ended,
     * until the task is cancelled.
     */
    public abstract void schedule(DefaultTimerTask task, long delay, long period);
}
