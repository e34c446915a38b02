package com.inet.taskplanner.server.api;

import com.inet.annotations.PublicApi;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.history.ExecutionHistory;

import java.util.Map;

/**
 * Interface to get the current state of a running task
 */
@PublicApi
public interface TaskExecution
{

    /**
     * The id of the task.
     *
     * @return task id
     */
    GUID getTaskID();

    /**
     * Gets the ID of the user that owns this task instance.
     *
     * @return the ID of the owner user or {@code null} if the task instance has no owner.
     */
    public GUID getOwnerId();

    /**
     * Gets the time stamp of this task instance, when the last public changes occurred this task.
     *
     * @return the time stamp of this object.
     */
    public long getLastModified();

    /**
     * The execution history of this task.
     *
     * @return the execution history.
     */
    ExecutionHistory getExecutionHistory();

    /**
     * Tests if a job instance currently exists.
     *
     * @return {@code true} a task instance currently exists.
     */
    boolean isRunning();

    /**
     * Returns the current state properties of this task. This is a collection of properties, made transparent by all
     * plugins belonging to this task.
     *
     * @return a map with the current state properties
     */
    Map<String, String> getStateProperties();

}
