package com.inet.taskplanner.maintenance.data;

import com.inet.annotations.JsonData;

/** The response for the maintenance service to check if a logged-in user is a Task Planner administrator. */
@JsonData
public class CheckTaskPlannerPermissionsResponse {

    /**
     * Both flags are fixed at construction and have no getters; they only carry the check result
     * back in the response.
     */
    private boolean havePermissions;
    private boolean haveAnyTasks;


    /**
     * Constructor
     *
     * @param havePermissions {@code true} if and only if the logged-in user is a Task Planner administrator
     * @param haveAnyTasks    {@code true} if and only if any TaskDefinition is activated
     */
    public CheckTaskPlannerPermissionsResponse( boolean havePermissions, boolean haveAnyTasks ) {
        this.havePermissions = havePermissions;
        this.haveAnyTasks = haveAnyTasks;
    }

}
