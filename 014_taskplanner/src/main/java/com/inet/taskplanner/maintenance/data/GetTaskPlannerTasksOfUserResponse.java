package com.inet.taskplanner.maintenance.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.HashMap;

/** The response for the maintenance service to retrieve the tasks that are assigned to a user. */
@JsonData
public class GetTaskPlannerTasksOfUserResponse {

    private ArrayList<HashMap<String, String>> tasks;
    /**
     * The sense is inverted: true means the requested user lacks the Task Planner permission, so
     * the handler passes the negation of its check.
     */
    private boolean noTaskPermission;


    /**
     * Constructor
     *
     * @param tasks             the tasks that should be serialized to the client
     * @param noTaskPermissions {@code true} if and only if the user doesn't have the Task Planner permission
     */
    public GetTaskPlannerTasksOfUserResponse( ArrayList<HashMap<String, String>> tasks, boolean noTaskPermissions ) {
        this.tasks = tasks;
        this.noTaskPermission = noTaskPermissions;
    }

}
