package com.inet.taskplanner.server.internal;

import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Holds a bunch of information that will be collected during an execution of a task
 *
 */
public class TaskExecution {

    private GUID              executionId;

    private long              executionStartTime;

    /**
     * 0 matches ExecutionInformationImpl.RUNNING, so a new execution counts as running.
     */
    private long              executionFinishTime  = 0;

    /**
     * -1 until setProgress is called.
     */
    private int               progress             = -1;

    private List<String>      errors               = new ArrayList<>();

    private List<String>      skippedResultActions = new ArrayList<>();

    private int               executedSeriesCount  = -1;

    /**
     * Null before setFuture and again after setExecutionFinishTime.
     */
    private CompletableFuture<Void> future;

    /**
     * Creates a new execution with a new ID and the current time as start time.
     */
    public TaskExecution()
    {
        // A new ID per execution. The history finds the entry to replace by this ID.
        this.executionId = GUID.generateNew();
        this.executionStartTime = System.currentTimeMillis();
    }

    /**
     * Set the execution finish time. This also clears the future.
     *
     * @param executionFinishTime set execution finish time
     */
    public void setExecutionFinishTime(long executionFinishTime)
    {
        this.executionFinishTime = executionFinishTime;
        // After finishing, getFuture returns null, so a finished execution can no longer be
        // cancelled through it.
        this.future = null;
    }

    /**
     * Get the future of this execution. The future can be used to check and cancel the execution.
     * 
     * @return the future set via {@link #setFuture(CompletableFuture)}, or null if none is set
     */
    public CompletableFuture<Void> getFuture()
    {
        return future;
    }

    /**
     * Set the future of this execution.
     * 
     * @param future the future of this execution to check and cancel the execution
     */
    public void setFuture(CompletableFuture<Void> future)
    {
        this.future = future;
    }

    /**
     * Set the number of the processed series.
     *
     * @param executedSeriesCount set the executed series count.
     */
    public void setExecutedSeriesCount(int executedSeriesCount)
    {
        this.executedSeriesCount = executedSeriesCount;
    }

    /**
     * Set the current progress of the task.
     * 
     * @param progress the current progress
     */
    public void setProgress(int progress)
    {
        this.progress = progress;
    }

    /**
     * Get an unmodifiable representation of this ExecutionInformation
     *
     * @return an unmodifiable result of this object
     */
    public ExecutionInformationImpl toInformation()
    {
        // A snapshot: later changes to the lists or fields need another call to reach the history.
        return new ExecutionInformationImpl(executionStartTime, errors, skippedResultActions, executionFinishTime,
                executedSeriesCount, progress, executionId);
    }

    /**
     * @return the id of this execution
     */
    public GUID getExecutionID()
    {
        return executionId;
    }

    /**
     * Get a modifiable list of errors. Can be changed before toInformation() is called
     * 
     * @return the list of error messages
     */
    public List<String> getErrors()
    {
        // The live list is returned and is not synchronized.
        return errors;
    }

    /**
     * Get a modifiable list of skipped actions. Can be changed before toInformation() is called
     *
     * @return the list of skipped actions
     */
    public List<String> getSkippedResultActions()
    {
        return skippedResultActions;
    }

}
