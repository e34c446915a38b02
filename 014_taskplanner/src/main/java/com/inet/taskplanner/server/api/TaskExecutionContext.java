package com.inet.taskplanner.server.api;

import com.inet.annotations.PublicApi;
import com.inet.taskplanner.server.internal.ExecutionContextState;

/**
 * Provides public access to the execution context of the current thread.
 */
@PublicApi
public final class TaskExecutionContext
{

    /**
     * This class offers static access only. Every call delegates to ExecutionContextState.
     */
    private TaskExecutionContext()
    {
    }

    /**
     * @return {@code true} if an execution context is available for the current thread
     */
    public static boolean hasCurrentExecutionContext()
    {
        return ExecutionContextState.hasCurrentExecutionContext();
    }

    /**
     * Test if thread is currently used by a task which is triggered by hand.
     *
     * @return true if the current executionID uses a manual task
     */
    public static boolean isCurrentExecutionManual()
    {
        // Only the calling thread's execution context is consulted.
        return ExecutionContextState.isCurrentExecutionManual();
    }
}
