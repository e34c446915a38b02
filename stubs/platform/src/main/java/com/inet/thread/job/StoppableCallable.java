/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.thread.job;

import java.util.concurrent.Callable;

/**
 * Work that can be stopped: stop() asks it to stop with sendStopSignal() and waits until call() has returned.
 */
public abstract class StoppableCallable<V> implements Callable<V> {

    private volatile boolean stopRequested;

    private volatile int progress;

    private Thread runner;

    public abstract Object call0() throws Exception;

    protected abstract void sendStopSignal();

    protected boolean stopRequested() {
        return stopRequested;
    }

    /**
     * @return the sink of the work's progress in percent
     */
    protected StoppableCallable.ProgressUpdater getProgressUpdater() {
        return percent -> progress = percent;
    }

    /**
     * Asks the work to stop and waits until it has returned; returns at once if it is not running (work that starts
     * later sees stopRequested() true).
     * @throws InterruptedException if the waiting thread is interrupted
     */
    public void stop() throws InterruptedException {
        stopRequested = true;
        sendStopSignal();
        synchronized (this) {
            while (runner != null && runner != Thread.currentThread()) {
                wait();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public V call() throws Exception {
        synchronized (this) {
            runner = Thread.currentThread();
        }
        try {
            return (V)call0();
        } finally {
            synchronized (this) {
                runner = null;
                notifyAll();
            }
        }
    }

    public interface ProgressUpdater {

        void updateProgress(int percent);
    }
}
