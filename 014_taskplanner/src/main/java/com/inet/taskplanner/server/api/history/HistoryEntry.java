package com.inet.taskplanner.server.api.history;

import com.inet.annotations.PublicApi;
import com.inet.id.GUID;

import java.util.List;

/**
 * Interface defining all necessary fields for a HistoryEntry. 
 */
@PublicApi
public interface HistoryEntry {

    /**
     * Get the error messages of the run
     *
     * @return the error messages
     */
    public List<String> getErrors();

    /**
     * Get the ID of the run
     *
     * @return the execution ID
     */
    public GUID getExecutionId();

    /**
     * Get a list of ResultAction displayNames, which should have been executed but were skipped (probably due to a
     * condition)
     *
     * @return the skipped actions
     */
    public List<String> getSkippedResultActions();

    /**
     * Return the number of executed series in this results
     * 
     * @return size
     */
    public int getExecutedSeriesCount();

    /**
     * Time in ms from when this TaskRun has started
     * 
     * @return the starttime
     */
    public long getExecutionStartTime();

    /**
     * Time in ms from when this TaskRun has finished
     * 
     * @return the endtime
     */
    public long getExecutionFinishTime();

    /**
     * Percentage of finished Job-Instances
     * @return percentage
     */
    public int getProgress();

}
