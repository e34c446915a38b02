package com.inet.taskplanner.server.api.trigger.filechange;

import javax.annotation.Nonnull;

/**
 * Observes a path and runs an action when it changed.
 */
public interface FileChangeObserver
{
    /**
     * Start observing.
     *
     * @param runOnChange the action to run on each change
     */
    void start( @Nonnull Runnable runOnChange );

    /**
     * Stop observing.
     */
    void stop();
}
