/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.thread.timer;

import java.util.TimerTask;
import java.util.concurrent.Future;

import com.inet.logging.LogManager;

/**
 * A task of the DefaultTimer: its work is runImpl(); what that throws is logged and does not end a repetition.
 */
public abstract class DefaultTimerTask extends TimerTask {

    volatile Future<?> future;

    public abstract void runImpl() throws Throwable;

    public void run() {
        try {
            runImpl();
        } catch (Throwable t) {
            LogManager.getApplicationLogger().error(t);
        }
    }

    /**
     * Takes the task out of the timer: a run that has not begun does not happen.
     */
    @Override
    public boolean cancel() {
        super.cancel();
        Future<?> scheduled = future;
        return scheduled != null && scheduled.cancel(false);
    }
}
