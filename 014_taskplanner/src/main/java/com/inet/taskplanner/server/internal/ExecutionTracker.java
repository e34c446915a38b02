package com.inet.taskplanner.server.internal;

import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Mutable container for execution infos during execution. Returns an immutable {@link ExecutionInformationImpl} via
 * {@link #toExecutionInformation()}
 *
 * This class is not thread safe and needs to be synchronized by the caller.
 *
 */
public class ExecutionTracker
{

    /**
     * Fixed at creation, so every snapshot of this run carries the same id.
     */
    private GUID              executionId   = GUID.generateNew();

    private long              executionStartTime;

    private long              executionFinishTime;

    private int               progress;

    private List<String>      errors               = new ArrayList<>();

    private List<String>      skippedResultActions = new ArrayList<>();

    private int               executedSeriesCount;

    private CompletableFuture<Void> completionFuture;

    public ExecutionTracker()
    {
        // Start time is taken when the tracker is created, not when work begins.
        executionStartTime = System.currentTimeMillis();
        // 0 equals ExecutionInformationImpl.RUNNING until the finish time is set.
        executionFinishTime = 0;
        // Progress -1 means no progress reported yet; the snapshot passes this value through as
        // is.
        progress = -1;
        executedSeriesCount = -1;
    }

    public void setExecutionFinishTime( long executionFinishTime )
    {
        this.executionFinishTime = executionFinishTime;
        // Dropping the future after finish makes getCompletionFuture return null from then on.
        this.completionFuture = null;
    }

    /**
     * Returns the completion {@link CompletableFuture}, {@code null} once the finish time is set.
     * @return the completion future
     */
    public CompletableFuture<Void> getCompletionFuture()
    {
        return completionFuture;
    }

    /**
     * Set the completion {@link CompletableFuture}
     * @param completionFuture the completion future to set
     */
    public void setCompletionFuture( CompletableFuture<Void> completionFuture )
    {
        this.completionFuture = completionFuture;
    }

    public void setExecutedSeriesCount( int executedSeriesCount )
    {
        this.executedSeriesCount = executedSeriesCount;
    }

    public void setProgress( int progress )
    {
        this.progress = progress;
    }

    /**
     * Create a copy of the execution data.
     *
     * @return the copy
     */
    public ExecutionInformationImpl toExecutionInformation()
    {

        // The new entry copies both lists, so later changes here don't reach earlier snapshots.
        return new ExecutionInformationImpl( executionStartTime, errors, skippedResultActions,
                                             executionFinishTime, executedSeriesCount,
                                             progress, executionId );
    }

    /**
     * Returns the execution ID of this execution.
     *
     * @return the execution ID.
     */
    public GUID getExecutionID()
    {
        return executionId;
    }

    /**
     * Gets the errors in this execution.
     * @return the errors
     */
    public List<String> getErrors()
    {
        // Live list: add errors here directly. They appear in the history only with the next
        // snapshot.
        return errors;
    }

    /**
     * Gets the skipped actions
     * @return the skipped actions names
     */
    public List<String> getSkippedResultActions()
    {
        return skippedResultActions;
    }
}
