package com.inet.taskplanner.server.internal;

/**
 * Holds whether the current thread runs a task execution and whether it was started by hand.
 */
public class ExecutionContextState
{

    /**
     * Null while the thread runs no task execution.
     */
    private static final ThreadLocal<Boolean> manualExecution = new ThreadLocal<>();

    /**
     * @return {@code true} if the current thread runs a task execution
     */
    public static boolean hasCurrentExecutionContext()
    {
        return manualExecution.get() != null;
    }

    /**
     * @return {@code true} if the current thread runs a task execution that was started by hand
     */
    public static boolean isCurrentExecutionManual()
    {
        return Boolean.TRUE.equals( manualExecution.get() );
    }

    /**
     * Marks the current thread as running a task execution.
     *
     * @param manual true if the execution was started by hand
     */
    static void setManualExecution( boolean manual )
    {
        manualExecution.set( Boolean.valueOf( manual ) );
    }

    /**
     * Ends the task execution of the current thread.
     */
    static void clear()
    {
        manualExecution.remove();
    }
}
