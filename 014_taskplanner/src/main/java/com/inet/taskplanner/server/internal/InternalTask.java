package com.inet.taskplanner.server.internal;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.TaskDefinition;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Holds the data of a task object.
 *
 */
@JsonData
public class InternalTask {

    private GUID      taskID;

    private GUID      ownerId;

    private TaskDefinition model;

    /**
     * Never null after either public constructor. Start and finish record their snapshots here.
     */
    private ExecutionHistoryImpl executionHistory;

    /** the last time (in millis since 1.1.1970) at which a change have been done */
    private long      lastModified;

    /**
     * Stays null until getStateProperties is first called, so a task built by any constructor may
     * carry no map.
     */
    private Map<String, String> stateProperties;

    /**
     * Get new created task object.
     *
     * @param taskID unique id
     * @param ownerId account ID of the task owner or null
     * @param model the task model
     * @param lastModified last modified time
     */
    public InternalTask(GUID taskID, GUID ownerId, TaskDefinition model, long lastModified)
    {
        this(taskID, ownerId, model, lastModified, new ExecutionHistoryImpl());
    }

    /**
     * Get new created task object.
     *
     * @param taskID unique id
     * @param ownerId account ID of the task owner or null
     * @param model the task model
     * @param lastModified last modified time
     * @param executionHistory a previous execution history
     */
    public InternalTask(GUID taskID, GUID ownerId, TaskDefinition model, long lastModified, ExecutionHistoryImpl executionHistory)
    {
        // ownerId may be null. The other three arguments are rejected when null.
        if (taskID == null) {
            throw new IllegalArgumentException("taskID must not be null");
        } else if (model == null) {
            throw new IllegalArgumentException("model must not be null");
        } else if (executionHistory == null) {
            throw new IllegalArgumentException("executionHistory must not be null");
        }
        this.taskID = taskID;
        this.ownerId = ownerId;
        this.model = model;
        this.executionHistory = executionHistory;
        this.lastModified = lastModified;
    }

    /**
     * Leaves every field null, so the null checks of the public constructors do not apply to
     * deserialized tasks.
     */
    @SuppressWarnings("unused") // set by reflection
    private InternalTask()
    {
        // used for deserialization
    }

    /**
     * Set the last modified time.
     *
     * @param lastModified the timestamp
     */
    public void setLastModified(long lastModified)
    {
        this.lastModified = lastModified;
    }

    /**
     * Set a new model.
     *
     * @param model the new model
     */
    public void setModel(@Nonnull TaskDefinition model)
    {
        if (model == null) {
            throw new IllegalArgumentException("model must not be null");
        }
        this.model = model;
    }

    /**
     * Starts a new execution of this task
     *
     * @return the execution information with the start time filled in
     */
    public TaskExecution start()
    {
        // The snapshot is stored with finish time 0, so isRunning becomes true at once. The
        // returned object is the live one that must be passed to finish.
        TaskExecution execInfo = new TaskExecution();
        executionHistory.addExecution(execInfo.toInformation());
        return execInfo;
    }

    /**
     * Called when the given execution is finished now
     *
     * @param execInfo information about that execution
     */
    public void finish(TaskExecution execInfo)
    {
        // The finish time is set first, so the snapshot replaced by execution ID is no longer
        // running. Errors added to the TaskExecution after start reach the history only here. This
        // call also clears the future.
        execInfo.setExecutionFinishTime(System.currentTimeMillis());
        executionHistory.updateExecution(execInfo.toInformation());
    }

    /**
     * Returns whether this task is currently running
     *
     * @return {@code true} if this task is currently running, {@code false} if not
     */
    public boolean isRunning()
    {
        return executionHistory.isRunning();
    }

    /**
     * Get the map that is used to hold a state between executions.
     * 
     * @return {@link Map} stored in the task
     */
    public Map<String, String> getStateProperties()
    {
        // Not synchronized. The live map is returned, so callers' changes go straight into the
        // task.
        if (stateProperties == null) {
            stateProperties = new HashMap<>();
        }
        return stateProperties;
    }

    /**
     * @return the ID of the task.
     */
    public GUID getTaskID()
    {
        return taskID;
    }

    /**
     * @return the ownerID of the task.
     */
    public GUID getOwnerId()
    {
        return ownerId;
    }

    /**
     * @return the model of the task.
     */
    public TaskDefinition getModel()
    {
        return model;
    }

    /**
     * @return the executionHistory of the task.
     */
    public ExecutionHistoryImpl getExecutionHistory()
    {
        return executionHistory;
    }

    /**
     * Takes the execution history that older stored data carried inside the task; the task keeps an empty one.
     *
     * @return the embedded history, or null if it holds no execution
     */
    public ExecutionHistoryImpl consumeEmbeddedExecutionHistory()
    {
        ExecutionHistoryImpl embedded = executionHistory;
        executionHistory = new ExecutionHistoryImpl();
        return embedded == null || embedded.getLastExecutions().isEmpty() ? null : embedded;
    }

    /**
     * @return the lastModified time of the task.
     */
    public long getLastModified()
    {
        return lastModified;
    }

    /**
     * Set the owner for the task.
     * 
     * @param ownerId the new owner.
     */
    void setOwnerId(GUID ownerId)
    {
        // Package-private, and no ownership check happens here.
        this.ownerId = ownerId;
    }

}
