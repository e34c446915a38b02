package com.inet.taskplanner.server.webinterface.events.data;

import com.inet.annotations.JsonData;
import com.inet.taskplanner.server.webinterface.data.TaskDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * data of the tasklistupdate event.
 */
@JsonData
public class TaskListUpdateData {

    /**
     * The empty default applies only to the private constructor; the public one replaces it with
     * subList as passed, even null.
     */
    List<TaskDescription> tasks = new ArrayList<>();

    /**
     * When true, tasks holds the complete task list; otherwise only the changed tasks.
     */
    boolean resetTaskList = false;

    private TaskListUpdateData() {
        // just for deserialization
    }

    /**
     * constructor for the event.
     * 
     * @param subList of tasks which have been updated
     * @param resetTaskList if this is set, the complete tasklist is sent
     */
    public TaskListUpdateData(List<TaskDescription> subList, boolean resetTaskList) {
        this.tasks = subList;
        this.resetTaskList = resetTaskList;
    }

}
