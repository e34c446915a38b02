package com.inet.taskplanner.server.internal;

import com.inet.annotations.JsonData;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.history.ExecutionHistory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A list containing the last executions.
 */
@JsonData
public final class ExecutionHistoryImpl implements ExecutionHistory {

    /**
     * How many executions should be in the history at the same time.
     */
    public static final int MAX_HISTORY_SIZE = 10;

    /**
     * The list of the last execution informations, oldest first
     */
    private List<ExecutionInformationImpl> lastExecutions = new ArrayList<>();

    /**
     * Get a list of all executions. Note that the execution information is not modifiable.
     * 
     * @return a list of all executions stored in the memory, oldest first
     */
    @Override
    public synchronized List<ExecutionInformationImpl> getLastExecutions() {
        // Returns a copy, so callers can iterate without holding the lock and their changes never
        // reach the stored history.
        return new ArrayList<>(lastExecutions);
    }

    /**
     * Add an execution information to the history. This method does not save the history to the database.
     * 
     * @param execution The information to add
     */
    public synchronized void addExecution(@Nonnull ExecutionInformationImpl execution) {
        lastExecutions.add(execution);

        // remove old executions
        while (lastExecutions.size() > MAX_HISTORY_SIZE) {
            // Trimming stops at the first unfinished entry at the front. With 11 entries and the
            // oldest one still running, the size stays 11, so a running execution is never dropped
            // before updateExecution can replace it. A finish time of -1 counts as finished here
            // and is removed.
            ExecutionInformationImpl executionInformation = lastExecutions.remove(0);
            boolean finished = executionInformation.getExecutionFinishTime() != 0;
            if (finished) {
                continue;
            }

            // the oldest execution has not finished yet, keep it and stop removing
            lastExecutions.add(0, executionInformation);
            break;
        }
    }

    /**
     * Check if this execution history has a running execution.
     * 
     * @return true if an execution entry is running
     */
    synchronized boolean isRunning() {
        // Only a finish time of 0 means running. Entries marked -1 (never finished) do not count.
        return lastExecutions.stream().map(ExecutionInformationImpl::getExecutionFinishTime).anyMatch(t -> t == 0);
    }

    /**
     * Change a running execution entry
     * 
     * @param execution The resulting data of an execution
     */
    public synchronized void updateExecution(@Nonnull ExecutionInformationImpl execution) {
        for (int i = lastExecutions.size() - 1; i >= 0; i--) { // start at back because it is most often new
            if (lastExecutions.get(i).getExecutionId().equals(execution.getExecutionId())) {
                lastExecutions.set(i, execution);
                return;
            }
        }
        // should not happen
        TaskPlannerServerPlugin.LOGGER.warn(String.format("Cannot find the execution %s", execution.getExecutionId().toString()));
        // An unknown ID is appended rather than dropped. No trimming happens here, so the list can
        // exceed MAX_HISTORY_SIZE until the next addExecution.
        lastExecutions.add(execution);
    }
}
