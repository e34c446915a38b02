/*
 * Handles the "taskplanner.canceltask" call, which stops one specific run of a task. The run is
 * identified by two values from the request: the task id and the execution id.
 */
package com.inet.taskplanner.server.webinterface.handler;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.server.webinterface.data.CancelTaskRequest;

/**
 * Cancel a running task.
 */
public class CancelTaskHandler extends TaskPlannerServiceMethod<CancelTaskRequest, Void> {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "taskplanner.canceltask";
    }

    /**
     * Cancels the given execution of a task.
     */
    @Override
    public Void handle(TaskPlannerForUsers taskPlanner, CancelTaskRequest input) throws ClientMessageException {
        // A missing task id or execution id is not treated as an error. The request is ignored and
        // answered with an empty result, so no GUID is parsed and nothing is cancelled.
        if (StringFunctions.isEmpty(input.getId()) || StringFunctions.isEmpty(input.getExecutionId())) {
            return null;
        }

        taskPlanner.cancelTaskExecution(GUID.valueOf(input.getId()), GUID.valueOf(input.getExecutionId()), true);

        return null;
    }

}
