package com.inet.taskplanner.server.internal;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceListener;

/**
 * Listener for cluster events about updated tasks.
 *
 */
public class TaskNodeSynchronizer implements PersistenceListener<TaskNodeSynchronizer.TaskNodeEvent> {

    @Override
    public void eventReceived(TaskNodeEvent ev)
    {
        // Each event carries only the task ID.
        TaskManagerImpl.getInstance().reloadUserTasks(ev.id);
    }

    /**
     * Send a cluster event to inform the other nodes about an update of the tasks of a user.
     * 
     * @param id the user ID whose tasks need to update
     */
    static void userTasksChanged(GUID id)
    {
        // Only the ID is sent. Other nodes receive it through eventReceived.
        TaskNodeEvent ev = new TaskNodeEvent();
        ev.id = id;
        Persistence.getInstance().sendEvent(ev);
    }

    /**
     * The execution history is read from the persistence on each access, so the other nodes have nothing to reload.
     * 
     * @param taskID the task whose history changed
     */
    static void executionHistoryChanged(GUID taskID)
    {
    }

    @JsonData
    static class TaskNodeEvent {
        private GUID id;
    }
}
