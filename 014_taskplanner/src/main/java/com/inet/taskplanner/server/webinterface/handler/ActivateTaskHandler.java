/*
 * Handles the "taskplanner.activatetask" call by parsing the task id from the request and
 * switching that task on or off through the task planner, depending on the request's active flag;
 * the response carries no data.
 */
package com.inet.taskplanner.server.webinterface.handler;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.server.webinterface.data.ActivateTaskRequest;

/**
 * Activate a task.
 */
public class ActivateTaskHandler extends TaskPlannerServiceMethod<ActivateTaskRequest, Void> {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "taskplanner.activatetask";
    }

    @Override
    public Void handle(TaskPlannerForUsers taskPlanner, ActivateTaskRequest input) throws ClientMessageException {
        GUID taskid = GUID.valueOf(input.getId());

        // The same call serves both directions, so a client turns a task off by sending the active
        // flag as false rather than by calling a separate method.
        if (input.isActive()) {
            taskPlanner.activateTask(taskid);
        } else {
            taskPlanner.deactivateTask(taskid);
        }
        return null;
    }

}
