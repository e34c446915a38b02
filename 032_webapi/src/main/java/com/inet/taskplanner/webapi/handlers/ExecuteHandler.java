/*
 * Runs a task in one of two ways: '/taskID/execute' runs an existing task by its GUID, and
 * '/execute' runs a TaskDescription parsed from the JSON request body. It replies with the task's
 * GUID as JSON when the planner returns a Future, and with 404 otherwise.
 */
package com.inet.taskplanner.webapi.handlers;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.webapi.ResponseWriter;
import com.inet.taskplanner.webapi.TaskPlannerWebAPIServerPlugin;
import com.inet.taskplanner.webapi.handlers.viewtask.TaskDescription;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Executes a task: either the existing task addressed by the task ID, or the task description from the request body.
 *
 */
public class ExecuteHandler extends RequestHandler
{
    /**
     * Creates the handler with the name "execute".
     */
    public ExecuteHandler()
    {
        // IS_OPTIONAL lets dispatch route both '/execute' (guid null) and '/taskID/execute' here.
        super("execute", HandlerAccess.IS_OPTIONAL);
    }

    /** {@inheritDoc} */
    @Override
    public void handle( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nullable GUID guid ) throws IOException
    {
        Future<?> future = null;
        TaskPlannerForUsers taskPlanner = TaskPlannerForUsers.getInstance();
        if(guid == null)
        {
            /*
             * only take arguments from content.
             */
            String content = IOFunctions.readString(req.getInputStream(), StandardCharsets.UTF_8);
            // Trimming makes a whitespace-only body count as empty.
            content = content.trim();
            if (content.length() == 0)
            {
                // 404 is set before the exception leaves the method, so nothing is parsed or run.
                ResponseWriter.sendNotFound(resp);
                throw new ClientMessageException(
                        TaskPlannerWebAPIServerPlugin.MSG.getMsg("noContentSet",
                                TaskPlannerWebAPIServerPlugin.MSG.getMsg("noContentSet.execute")));
            }
            Json json = new Json();
            TaskDescription descr = json.fromJson( content, TaskDescription.class );
            // The reply echoes this ID, which is null if the description carries none.
            guid = descr.getTaskId();
            future = taskPlanner.executeTask(TaskDescription.toTask(descr));
        }
        else
        {
            /*
             * execute the existing task with the given id, any content is ignored.
             */
            future = taskPlanner.executeTask(guid);
        }
        // A null Future means the planner started nothing, for example for an unknown ID, so the
        // reply is 404.
        if(future != null)
        {
            ResponseWriter.sendJson(resp, guid);
        }
        else
        {
            ResponseWriter.sendNotFound(resp);
        }
    }
}
