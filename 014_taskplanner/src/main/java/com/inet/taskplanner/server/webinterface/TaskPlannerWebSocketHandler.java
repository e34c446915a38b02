/*
 * Keeps the open websocket sessions of the task planner, keyed by session id, and pushes task
 * events and progress to them. The constructor builds a listener that forwards each TaskEvent to
 * every registered notifier and registers the connect and disconnect events. init registers that
 * listener with the task planner and starts a daemon thread that flushes each session's pending
 * progress once a second; reset interrupts that thread and unregisters the listener. The session
 * map is used only inside blocks synchronized on it, so event delivery, flushing and session
 * creation or removal never interleave.
 */
package com.inet.taskplanner.server.webinterface;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.event.TaskEvent;
import com.inet.taskplanner.server.api.event.TaskEventListener;
import com.inet.taskplanner.server.webinterface.events.ConnectEvent;
import com.inet.taskplanner.server.webinterface.events.DisconnectEvent;

import java.util.HashMap;

/**
 * This class sends progress notifications to the clients
 *
 */
public class TaskPlannerWebSocketHandler extends WebSocketEventHandler
{
    /**
     * Created once in the constructor so that the same instance can later be unregistered in
     * reset.
     */
    private TaskEventListener taskEventListener;

    /**
     * Maps session id to its notifier; every read and write is synchronized on this map.
     */
    private HashMap<String, TaskEventNotifier> progressSessions;

    /**
     * Set by init; stays null until init has run.
     */
    private Thread progressThread;

    public TaskPlannerWebSocketHandler()
    {
        // This path matches the one returned by TaskPlannerWebSocketServlet.getPathSpec.
        super("/taskplanner/connection");
        progressSessions = new HashMap<String, TaskEventNotifier>();

        taskEventListener = new TaskEventListener() {
            @Override
            public void notify( TaskEvent taskEvent )
            {
                synchronized (progressSessions) {
                    for (TaskEventNotifier progress : progressSessions.values()) {
                        try {
                            progress.sendTaskEvent(taskEvent);
                        } catch (Throwable ex) {
                            TaskPlannerServerPlugin.LOGGER.error(ex);
                        }
                    }
                }
            }
        };
        addEvent(new ConnectEvent());
        addEvent(new DisconnectEvent());
    }

    /**
     * Registers the task event listener and starts the progress thread
     */
    @Override
    public void init()
    {
        TaskPlanner.getInstance().registerEventListener(taskEventListener);

        progressThread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                do {
                    synchronized (progressSessions) {
                        for (TaskEventNotifier progress : progressSessions.values()) {
                            // Progress is sent in batches here rather than on every event,
                            // limiting progress messages to about one per second per session.
                            progress.flushPendingProgress();
                        }
                    }
                    try {
                        // The sleep happens outside the synchronized block, so sessions can be
                        // added or removed between flush passes.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt, as sent by reset, ends the loop and with it the thread.
                        break;
                    }
                } while (true);
            }
        });
        progressThread.setName("Task Planner Progress Delay");
        // As a daemon, the thread does not keep the JVM running if reset is never called.
        progressThread.setDaemon(true);
        progressThread.start();
    }

    /**
     * Stops the progress thread and unregisters the task event listener
     */
    @Override
    public void reset()
    {
        // The null check covers reset being called before init has started the thread.
        if (progressThread != null) {
            progressThread.interrupt();
        }

        TaskPlanner.getInstance().unregisterEventListener(taskEventListener);

    }

    /**
     * Create new websocket session
     * 
     * @param sid the session id
     * @return the new created session object
     */
    public TaskEventNotifier createSession( String sid )
    {
        TaskEventNotifier ses = new TaskEventNotifier(this, sid);
        synchronized (progressSessions) {
            // An existing session with the same id is replaced by the new notifier.
            progressSessions.put(sid, ses);
        }
        return ses;
    }

    /**
     * Get a websocket session
     * 
     * @param sid the session id
     * @return the session
     */
    public TaskEventNotifier getSession( String sid )
    {
        synchronized (progressSessions) {
            // Returns null for an unknown or already removed session id.
            return progressSessions.get(sid);
        }
    }

    /**
     * Removes a websocket session.
     * 
     * @param sid the session id
     */
    public void removeSession( String sid )
    {
        synchronized (progressSessions) {
            progressSessions.remove(sid);
        }
    }
}
