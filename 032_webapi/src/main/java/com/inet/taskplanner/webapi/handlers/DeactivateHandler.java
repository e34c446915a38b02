package com.inet.taskplanner.webapi.handlers;

import com.inet.id.GUID;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.webapi.ResponseWriter;

import java.io.IOException;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Deactivates the task addressed by the task ID.
 */
public class DeactivateHandler extends GuidRequestHandler
{

    /**
     * Creates the handler with the name "deactivate".
     */
    public DeactivateHandler()
    {
        super("deactivate");
    }

    /** {@inheritDoc} */
    @Override
    protected void handleTask( HttpServletResponse resp, GUID guid ) throws IOException
    {
        // Like ActivateHandler, the reply is the task ID as JSON, with no existence check
        // beforehand.
        TaskPlannerForUsers taskPlanner = TaskPlannerForUsers.getInstance();
        taskPlanner.deactivateTask(guid);
        ResponseWriter.sendJson(resp, guid);
    }
    
}
