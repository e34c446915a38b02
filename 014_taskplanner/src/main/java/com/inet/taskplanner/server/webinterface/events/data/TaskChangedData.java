package com.inet.taskplanner.server.webinterface.events.data;

import com.inet.annotations.JsonData;
import com.inet.taskplanner.server.webinterface.data.TaskDescription;

/**
 * Data of the taskChanged event.
 */
@JsonData
public class TaskChangedData {

    private TaskDescription task;

    /**
     * Stays false for instances made by the private constructor.
     */
    private boolean deleted = false;

    private TaskChangedData() {
    }

    /**
     * @param task the updated task
     * @param deleted true if the task was deleted
     */
    public TaskChangedData(TaskDescription task, boolean deleted) {
        this.task = task;
        // When deleted is true, the client should drop the task rather than update it.
        this.deleted = deleted;
    }

}
