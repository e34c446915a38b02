package com.inet.taskplanner.webapi.handlers;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.webapi.ResponseWriter;

import java.io.IOException;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Deletes the task addressed by the task ID.
 */
public class DeleteHandler extends GuidRequestHandler
{

    /**
     * Creates the handler with the name "delete".
     */
    public DeleteHandler()
    {
        super("delete");
    }

    @Override
    protected void handleTask( HttpServletResponse resp, GUID guid ) throws IOException
    {
        TaskPlannerForUsers taskPlanner = TaskPlannerForUsers.getInstance();
        // Existence is checked first, so an unknown ID gets 404 instead of a success reply.
        TaskDefinition taskDef = taskPlanner.getTaskDefinition( guid );
        if ( taskDef != null )
        {
            // task exists, remove it
            taskPlanner.removeTask(guid);
            ResponseWriter.sendJson(resp, guid);
            return;
        }
        // if it doesn't actually exist: 404
        ResponseWriter.sendNotFound(resp);
    }
}
