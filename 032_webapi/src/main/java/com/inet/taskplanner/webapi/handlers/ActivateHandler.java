package com.inet.taskplanner.webapi.handlers;

import com.inet.id.GUID;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.webapi.ResponseWriter;

import java.io.IOException;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Activates the task addressed by the task ID.
 */
public class ActivateHandler extends GuidRequestHandler
{

    /**
     * Creates the handler with the name "activate".
     */
    public ActivateHandler()
    {
        super("activate");
    }

    /** {@inheritDoc} */
    @Override
    protected void handleTask( HttpServletResponse resp, GUID guid ) throws IOException
    {
        // The task ID itself is the JSON answer. No existence check is made here, unlike the
        // delete handler.
        TaskPlannerForUsers taskPlanner = TaskPlannerForUsers.getInstance();
        taskPlanner.activateTask(guid);
        // successfully activated the task, return http response OK
        ResponseWriter.sendJson(resp, guid);
    }
}
