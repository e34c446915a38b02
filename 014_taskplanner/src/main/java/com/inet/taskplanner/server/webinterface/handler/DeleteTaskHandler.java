/*
 * Handles the "taskplanner.deletetask" call. It removes the task with the requested id, then drops
 * the current user's cached group list, because the removed task may have been the last one in its
 * group.
 */
package com.inet.taskplanner.server.webinterface.handler;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.server.webinterface.data.DeleteTaskRequest;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Delete a task.
 */
public class DeleteTaskHandler extends TaskPlannerServiceMethod<DeleteTaskRequest, Void> {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "taskplanner.deletetask";
    }

    @Override
    public Void handle(TaskPlannerForUsers taskPlanner, DeleteTaskRequest input) throws ClientMessageException {
        GUID taskid = GUID.valueOf(input.getId());

        taskPlanner.removeTask(taskid);
        
        // invalidate the group cache of the current user
        GUID userID = UserManager.getInstance().getCurrentUserAccount().getID();
        // Only the caller's cache entry is removed; other users keep their cached groups until the
        // thirty second timeout passes.
        TaskGroupCache.getInstance().invalidate(userID);
        
        return null;
    }

}
