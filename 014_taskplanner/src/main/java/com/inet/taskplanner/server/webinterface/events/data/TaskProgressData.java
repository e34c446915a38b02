package com.inet.taskplanner.server.webinterface.events.data;

import com.inet.annotations.JsonData;

/**
 * data of the taskprogress event.
 */
@JsonData
public class TaskProgressData {

    private String id;

    /**
     * Stored as passed; no range check or clamping happens here.
     */
    private int progress;

    /**
     * Counts series already run within the current execution, not across executions.
     */
    private int executedSeriesCount;

    private TaskProgressData() {
        // just for deserialization
    }

    /**
     * constructor for the event.
     * 
     * @param id of the task
     * @param progress of the current execution
     * @param executedSeriesCount count of executed series of the current execution
     */
    public TaskProgressData(String id, int progress, int executedSeriesCount) {
        this.id = id;
        this.progress = progress;
        this.executedSeriesCount = executedSeriesCount;
    }

}
