package com.inet.taskplanner.server.webinterface;

import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.event.TaskEvent;
import com.inet.taskplanner.server.api.event.TaskEventListener;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import java.util.HashMap;

/**
 * Creates, registers and cleans up all TaskPlannerWebSocketEvents for TaskEvents.
 */
public class WatcherRegistry {

    /**
     * Holds one watcher per session ID. Every access holds the lock of this map.
     */
    private HashMap<String, TaskPlannerWebSocketEvents> sessions = new HashMap<>();

    /**
     * Runs every second. Watchers are cleaned up while the lock is held, so no watcher is added or
     * removed meanwhile.
     */
    private DefaultTimerTask cleanupTask = new DefaultTimerTask() {
        public void runImpl() throws Throwable {
            synchronized( sessions ) {
                for( TaskPlannerWebSocketEvents t : sessions.values() ) {
                    t.flushThrottledProgress();
                }
            }
        }
    };
    /**
     * A failing watcher is logged and skipped so the others still receive the event.
     */
    private TaskEventListener eventListener = new TaskEventListener() {
        @Override
        public void notify( TaskEvent event ) {
            synchronized( sessions ) {
                for( TaskPlannerWebSocketEvents t : sessions.values() ) {
                    try {
                        t.onTaskEvent( event );
                    } catch( Throwable th ) {
                        TaskPlannerServerPlugin.LOGGER.error( th );
                    }
                }
            }

        }
    };

    /**
     * Creates a new instance.
     */
    public WatcherRegistry() {
        super();
    }

    /**
     * Starts the WatcherRegistry.
     */
    public void start()
    {
        TaskPlanner.getInstance().registerEventListener( eventListener );
        // The first run is after 1000 ms, then it repeats every 1000 ms.
        DefaultTimer.getInstance().schedule( cleanupTask, 1000, 1000 );
    }

    /**
     * Stops the timer and removes the event listener.
     */
    public void reset()
    {
        cleanupTask.cancel();
        TaskPlanner.getInstance().unregisterEventListener( eventListener );
    }

    /**
     * Creates new Watcher and associate it with the session.
     * 
     * @param session the websession.
     * @return TaskPlannerWebSocketEvents
     */
    public TaskPlannerWebSocketEvents createWatcher( String session )
    {
        TaskPlannerWebSocketEvents taskWatcher = new TaskPlannerWebSocketEvents( session );
        synchronized( sessions ) {
            // A second watcher for the same session replaces the first, which then receives no
            // more events or cleanup.
            sessions.put( session, taskWatcher );
        }
        return taskWatcher;
    }

    /**
     * Removes the session watcher from the registry.
     * 
     * @param session the websession.
     */
    public void removeWatcher( String session )
    {
        synchronized( sessions ) {
            sessions.remove( session );
        }
    }

}
