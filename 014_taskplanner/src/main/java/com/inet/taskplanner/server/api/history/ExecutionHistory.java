package com.inet.taskplanner.server.api.history;

import com.inet.annotations.PublicApi;

import java.util.List;

/**
 * The history of the last executions of a task.
 */
@PublicApi
public interface ExecutionHistory {

    /**
     * Get the last executions of the task
     *
     * @return the last executions, oldest first
     */
    public <T extends HistoryEntry> List<T> getLastExecutions();

}
