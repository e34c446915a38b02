package com.inet.taskplanner.maintenance.data;

import com.inet.annotations.JsonData;

/** The request for the maintenance service to retrieve the tasks that are assigned to the specified user. */
@JsonData
public class GetTaskPlannerTasksOfUserRequest {

    /**
     * May also hold the literal SYSTEM_TASK_OWNER or SYSTEM_TASK_CONVERSION instead of a GUID
     * string.
     */
    private String userId;


    /**
     * Returns the ID of the user for which the tasks are requested.
     *
     * @return the ID of the user
     */
    public String getUserId() {
        return userId;
    }

}
