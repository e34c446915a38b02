package com.inet.taskplanner.server.webinterface;

import com.inet.http.websocket.WebSocketServlet;
import com.inet.plugin.ServerPluginManager;

/**
 * WebSocket to send progress to the client.
 *
 */
public class TaskPlannerWebSocketServlet extends WebSocketServlet
{
    /**
     * 
     * @param handler connection handler
     * @param pluginManager manager
     */
    public TaskPlannerWebSocketServlet(TaskPlannerWebSocketHandler handler, ServerPluginManager pluginManager)
    {
        super(handler, pluginManager);
    }

    @Override
    public String getPathSpec()
    {
        // Must stay equal to the path passed in the TaskPlannerWebSocketHandler constructor.
        return "/taskplanner/connection";
    }
}
