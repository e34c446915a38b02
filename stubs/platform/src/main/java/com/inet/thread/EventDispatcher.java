/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.inet.logging.LogManager;

/**
 * Runs the dispatched events one after another, in the order they came, on a thread of its own.
 */
public class EventDispatcher<T> {

    private final ExecutorService thread = Executors.newSingleThreadExecutor(runnable -> {
        Thread t = new Thread(runnable, "EventDispatcher");
        t.setDaemon(true);
        return t;
    });

    public EventDispatcher() {
    }

    /**
     * @param event run later on the dispatcher's thread; an exception it throws is logged
     */
    public void dispatchEvent(Runnable event) {
        thread.execute(() -> {
            try {
                event.run();
            } catch (Throwable t) {
                LogManager.getApplicationLogger().error(t);
            }
        });
    }
}
