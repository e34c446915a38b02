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
        f.M().f(ev.id);
    }

    /**
     * Send a cluster event to inform the other nodes about an update of the task.
     * 
     * @param id the task ID that need to update
     */
    static void send(GUID id)
    {
        // Only the ID is sent. Other nodes receive it through eventReceived.
        TaskNodeEvent ev = new TaskNodeEvent();
        ev.id = id;
        Persistence.getInstance().sendEvent(ev);
    }

    @JsonData
    static class TaskNodeEvent {
        private GUID id;
    }
}
