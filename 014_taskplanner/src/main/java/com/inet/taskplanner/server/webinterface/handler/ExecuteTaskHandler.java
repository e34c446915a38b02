/*
 * Handles the "taskplanner.executetask" call by parsing the requested id into a GUID and starting
 * that task at once through the task planner; nothing is returned to the client.
 */
package com.inet.taskplanner.server.webinterface.handler;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.server.webinterface.data.ExecuteTaskRequest;

/**
 * Execute a task.
 */
public class ExecuteTaskHandler extends TaskPlannerServiceMethod<ExecuteTaskRequest, Void> {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "taskplanner.executetask";
    }

    @Override
    public Void handle(TaskPlannerForUsers taskPlanner, ExecuteTaskRequest input) throws ClientMessageException {
        GUID taskid = GUID.valueOf(input.getId());

        taskPlanner.executeTask(taskid);

        return null;
    }

}
