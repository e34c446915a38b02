package com.inet.taskplanner.maintenance.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

/** A generic request that is used for all maintenance requests that intend to activate/deactivate/delete tasks. */
@JsonData
public class ModifyTasksRequest {

    /**
     * Parsed as a GUID by the handler. Each listed task must be owned by this user, or it is
     * skipped.
     */
    private String fromUserId;
    /**
     * Must not be null, because the handler iterates it directly. An empty list changes nothing
     * and still succeeds.
     */
    private ArrayList<String> taskIds;


    /**
     * Returns the ID of the user whose tasks should be modified.
     *
     * @return the ID of the user whose tasks should be modified
     */
    public String getFromUserId() {
        return fromUserId;
    }


    /**
     * Return the taskIds of the tasks that should be modified.
     *
     * @return the taskIds of the tasks that should be modified
     */
    public ArrayList<String> getTaskIds() {
        return taskIds;
    }

}
