/*
 * Keeps a map from session id to TaskPlannerWebSocketEvents entries and fans shared work out to
 * every entry. A task event listener forwards each task event to all entries. A timer task flushes
 * each entry's throttled progress once per second. start must be called before either runs, and
 * reset cancels the timer task and unregisters the listener. The listener, the timer task and
 * addSession/removeSession all lock the map itself, so entries can be added or removed while
 * events are being delivered.
 */
package com.inet.taskplanner.server.webinterface;

import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.event.TaskEvent;
import com.inet.taskplanner.server.api.event.TaskEventListener;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import java.util.HashMap;

/**
 * Create and handle SessionEntries
 */
public class SessionCache {

    /**
     * Guarded by its own monitor. A second addSession with the same id replaces the earlier entry,
     * and that entry then receives no more events or flushes.
     */
    private HashMap<String, TaskPlannerWebSocketEvents> sessions = new HashMap<>();
    private DefaultTimerTask refreshTask = new DefaultTimerTask() {

        @Override
        public void runImpl() throws Throwable {
            synchronized (sessions) {
                for (TaskPlannerWebSocketEvents session : sessions.values()) {
                    session.flushThrottledProgress();
                }
            }
        }
    };

    private TaskEventListener eventListener = new TaskEventListener() {

        @Override
        public void notify(TaskEvent event) {
            synchronized (sessions) {
                for (TaskPlannerWebSocketEvents session : sessions.values()) {
                    // Each entry is isolated, so a Throwable from one entry is logged and the
                    // remaining entries still get the event.
                    try {
                        session.onTaskEvent(event);
                    } catch (Throwable e) {
                        TaskPlannerServerPlugin.LOGGER.error(e);
                    }
                }
            }
        }
    };

    /**
     * Register as listener for task events and start refreshing the SessionEntries every second
     */
    public void start() {
        TaskPlanner.getInstance().registerEventListener(eventListener);
        // The first flush runs after 1000 ms and then repeats every 1000 ms.
        DefaultTimer.getInstance().schedule(refreshTask, 1000, 1000);
    }

    /**
     * Unregister listener and stop updates
     */
    public void reset() {
        refreshTask.cancel();
        TaskPlanner.getInstance().unregisterEventListener(eventListener);
    }

    /**
     * Create a SessionEntry
     * 
     * @param sessionId the session
     * @return the SessionEntry
     */
    public TaskPlannerWebSocketEvents addSession(String sessionId) {
        TaskPlannerWebSocketEvents session = new TaskPlannerWebSocketEvents(sessionId);
        synchronized (sessions) {
            sessions.put(sessionId, session);
        }
        return session;
    }

    /**
     * Remove associated SessionEntry
     * 
     * @param sessionId identifier for session
     */
    public void removeSession(String sessionId) {
        synchronized (sessions) {
            // Removing an id that is not present leaves the map unchanged.
            sessions.remove(sessionId);
        }
    }
}
