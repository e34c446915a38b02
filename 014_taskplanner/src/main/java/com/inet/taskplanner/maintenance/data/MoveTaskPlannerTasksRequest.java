package com.inet.taskplanner.maintenance.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

/** The request for the maintenance service to move/copy the given tasks to the specified user. */
@JsonData
public class MoveTaskPlannerTasksRequest {

    /**
     * Must parse as a GUID and also equal the owner GUID's toString() form exactly, because
     * ownership is compared on the raw string.
     */
    private String fromUserId;
    /**
     * May be the literal SYSTEM_TASK_CONVERSION, which maps to the privileged account.
     */
    private String toUserId;
    private ArrayList<String> taskIds;
    /**
     * When false, each task is removed from its owner before being added for the target user.
     */
    private boolean shouldCopy;


    /**
     * Returns the ID of the task owner whose tasks should be moved.
     *
     * @return the ID of the task owner whose tasks should be moved
     */
    public String getFromUserId() {
        return fromUserId;
    }


    /**
     * Returns the ID of the user to which the tasks should be moved.
     *
     * @return the ID of the user to which the tasks should be moved
     */
    public String getToUserId() {
        return toUserId;
    }


    /**
     * Returns the task ids of tasks which should be moved.
     *
     * @return the task ids of tasks which should be moved
     */
    public ArrayList<String> getTaskIds() {
        return taskIds;
    }


    /**
     * Returns {@code true} if and only if the specified tasks should be copied. If {@code false}, tasks should be
     * moved.
     *
     * @return {@code true} if and only if the specified tasks should be copied
     */
    public boolean isShouldCopy() {
        return shouldCopy;
    }

}
