package com.inet.taskplanner.server.internal;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds a bunch of information that will be collected during an execution of a task
 *
 */
@JsonData
public class ExecutionInformationImpl implements HistoryEntry {

    /** Constant indicating the execution is still running */
    public static final long  RUNNING              = 0;

    /** Constant indicating the execution did not finish */
    public static final long  NOT_FINISHED         = -1L;

    private long              executionStartTime;

    /**
     * 0 (RUNNING) while running, -1 (NOT_FINISHED) if it never finished, otherwise the finish time
     * in millis. ExecutionHistoryImpl treats only 0 as running.
     */
    private long              executionFinishTime;

    private int               progress             = 0;

    private List<String>      errors               = new ArrayList<>();

    private List<String>      skippedResultActions = new ArrayList<>();

    /**
     * -1 means the count is not available.
     */
    private int               executedSeriesCount  = -1;

    private GUID              executionId;

    /**
     * Only reached through reflection when the JSON data is read. The fields keep their
     * initializers until they are filled.
     */
    @SuppressWarnings("unused")
    private ExecutionInformationImpl()
    {
        // Default Constructor
    }

    /**
     * Set execution time and errors etc.
     *
     * @param executionStartTime set execution start time
     * @param errors the list of errors to set
     * @param skippedResultActions the list of actions which could not be executed
     * @param executionFinishTime set execution finish time
     * @param executedSeriesCount set the executed series count.
     * @param progress the current value of progress
     * @param executionId the id of this execution entry
     */
    public ExecutionInformationImpl(long executionStartTime, List<String> errors, List<String> skippedResultActions,
                                    long executionFinishTime, int executedSeriesCount, int progress, GUID executionId)
    {
        this.executionStartTime = executionStartTime;
        this.progress = progress;
        this.executionId = executionId;
        // The lists are copied, so later changes to the modifiable lists of a TaskExecution do not
        // alter this snapshot. Null lists throw here.
        this.errors = new ArrayList<>(errors);
        this.skippedResultActions = new ArrayList<>(skippedResultActions);
        this.executedSeriesCount = executedSeriesCount;
        this.executionFinishTime = executionFinishTime;
    }

    /**
     * @return the time (in millis since 1.1.1970) at which this execution was started
     */
    @Override
    public long getExecutionStartTime()
    {
        return executionStartTime;
    }

    /**
     * @return the time (in millis since 1.1.1970) at which this execution was finished, 0 while running and -1 if never
     *             finished
     */
    @Override
    public long getExecutionFinishTime()
    {
        return executionFinishTime;
    }

    /**
     * Set the finish time.
     *
     * @param executionFinishTime the time when the execution finished.
     */
    public void setExecutionFinishTime(long executionFinishTime)
    {
        // This is the only setter. All other fields are fixed once the object is constructed.
        this.executionFinishTime = executionFinishTime;
    }

    /**
     * @return the errors that occurred during the execution
     */
    @Override
    public List<String> getErrors()
    {
        return Collections.unmodifiableList(errors);
    }

    /**
     * @return the actions that were skipped
     */
    @Override
    public List<String> getSkippedResultActions()
    {
        return Collections.unmodifiableList(skippedResultActions);
    }

    /**
     * @return the number of series processed by the task, -1 if not available
     */
    @Override
    public int getExecutedSeriesCount()
    {
        return executedSeriesCount;
    }

    @Override
    public int getProgress()
    {
        return progress;
    }

    @Override
    public String toString()
    {
        // The execution ID is not part of this text.
        return "ExecutionInformationImpl [executionStartTime=" + executionStartTime //
                + ", executionFinishTime=" //
                + executionFinishTime + ", progress=" + progress + ", errors=" + errors //
                + ", skippedResultActions=" + skippedResultActions + ", executedSeriesCount=" //
                + executedSeriesCount + "]";
    }

    /**
     * @return the id of this execution entry
     */
    @Override
    public GUID getExecutionId()
    {
        return executionId;
    }
}
