package com.inet.taskplanner.server.webinterface.handler;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;

/**
 * Provides a list of all task groups available to the current user.
 * Results are cached for performance optimization.
 */
public class GroupsHandler extends TaskPlannerServiceMethod<Void, List<String>> {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "taskplanner.groups";
    }

    /**
     * Get the list of task groups which are available for the current user.
     * Uses caching to improve performance.
     * 
     * @param taskPlanner the task planner instance
     * @param input not used, can be null
     */
    @Override
    public List<String> handle(TaskPlannerForUsers taskPlanner, Void input) throws ClientMessageException {
        // Entries are per user because administrators see groups of all tasks and others only of
        // their own tasks.
        GUID userID = UserManager.getInstance().getCurrentUserAccount().getID();
        // Changes made by other users can appear up to 30 seconds late.
        return TaskGroupCache.getInstance().getGroups(taskPlanner, userID);
    }

}
