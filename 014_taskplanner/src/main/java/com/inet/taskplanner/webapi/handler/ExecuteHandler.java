/*
 * Web API endpoint under "execute". It reads a JSON task description from the request body and
 * converts it to a task. Unless this is a dry run, it executes the task, then answers with the
 * task id as JSON. An empty body yields a not found response plus a client message exception.
 * handle only delegates to handleExecute.
 */
package com.inet.taskplanner.webapi.handler;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.webapi.handler.guid.viewtask.TaskDescription;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * WebEndPoint to execute a task
 */
public class ExecuteHandler extends RequestHandler<Void, Void> {

    public ExecuteHandler() {
        super("execute");
    }

    /**
     * Load Json data using a {@link TaskDescription} scheme, to register task and execute it directly
     * 
     * @param request the request
     * @param response the response
     * @param context the context
     * @param dryRun check only
     * @throws IOException if stream fails
     */
    public void handleExecute(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable Void context, boolean dryRun) throws IOException {
        TaskPlannerForUsers users = TaskPlannerForUsers.getInstance();
        // The body is decoded as UTF-8 and trimmed, so a body of only whitespace counts as empty.
        String value =IOFunctions.readString(request.getInputStream(), StandardCharsets.UTF_8).trim();
        if (value.length() == 0) {
            // The not found status is set before throwing, so the client gets that status together
            // with the message.
            ResponseWriter.notFound(response);
            throw new ClientMessageException(
                    TaskPlannerServerPlugin.MSG.getMsg("noContentSet",
                            TaskPlannerServerPlugin.MSG.getMsg("noContentSet.execute")));
        }
        TaskDescription taskDescription = new Json().fromJson(value, TaskDescription.class);
        // The id is read before the dry-run check, so a dry run also answers with an id.
        GUID id = taskDescription.getNonNullTaskId();
        if (!dryRun) {
            // Only a real run converts the description into a task and executes it.
            users.executeTask(TaskDescription.toTask(taskDescription));
        }
        ResponseWriter.json(response, id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHelpPageKey() {
        return "taskplanner-webapi.execute";
    }

    @Override
    public Void handle(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable Void data, boolean dryRun)
            throws IOException {
        handleExecute(request, response, data, dryRun);
        // Void result type, so there is nothing to return; the response was already written.
        return null;

    }

}
