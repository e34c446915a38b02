package com.inet.taskplanner.webapi.handlers;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.webapi.ResponseWriter;
import com.inet.taskplanner.webapi.TaskPlannerWebAPIServerPlugin;
import com.inet.taskplanner.webapi.handlers.viewtask.TaskDescription;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Imports a single task or a list of tasks from the request body and returns the IDs of the saved tasks.
 *
 */
public class ImportHandler extends RequestHandler
{
    /**
     * Creates the handler with the name "import".
     */
    public ImportHandler()
    {
        // IS_OPTIONAL: '/import' takes a single task or a list, while '/taskID/import' takes a
        // single task that updates that ID.
        super("import", HandlerAccess.IS_OPTIONAL);
    }

    /** {@inheritDoc} */
    @Override
    public void handle( HttpServletRequest req, HttpServletResponse resp, GUID guid ) throws IOException
    {
        TaskPlannerForUsers taskPlanner = TaskPlannerForUsers.getInstance();
        List<GUID> taskIDs = new ArrayList<>();

        // With a task ID, the body is parsed straight from the stream and must be one task object;
        // no empty-body check is made on this path.
        if(guid != null)
        {
            // single task import for the given task ID
            TaskDescription taskContent = new Json().fromJson(req.getInputStream(), TaskDescription.class);
            taskIDs.add(saveTask(taskPlanner, taskContent, guid));
        }
        else
        {
            // importRequest requires content
            String content = IOFunctions.readString(req.getInputStream(), StandardCharsets.UTF_8).trim();
            // The content is trimmed, so leading whitespace cannot hide the '{' checked below.
            // Anything not starting with '{' is parsed as an array.
            if (content.length() == 0)
            {
                // The 404 status is set before throwing, so the response keeps it while the
                // exception carries the message.
                ResponseWriter.sendNotFound(resp);
                throw new ClientMessageException(
                        TaskPlannerWebAPIServerPlugin.MSG.getMsg("noContentSet",
                                TaskPlannerWebAPIServerPlugin.MSG.getMsg("noContentSet.execute")));
            }
            // distinguish single import and import all; a single task object starts with '{', a list with '['
            if ( content.charAt( 0 ) == '{' )
            {
                // import single task
                TaskDescription taskContent = new Json().fromJson(content, TaskDescription.class);
                taskIDs.add(saveTask(taskPlanner, taskContent, null));
            }
            else
            {
                // import all
                TaskDescription[] taskDescs = new Json().fromJson(content, TaskDescription[].class);
                // Tasks are saved one at a time; if one fails, the ones before it stay saved and
                // no response body is sent.
                for( TaskDescription taskdesc : taskDescs )
                {
                    taskIDs.add(saveTask(taskPlanner, taskdesc, null));
                }
            }
        }
        // write back
        ResponseWriter.sendJson(resp, taskIDs);
    }

    /**
     * Saves the task. If a guid is given, or the task description has a task ID, the existing task gets updated;
     * otherwise a new task gets added.
     * 
     * @param taskPlanner where operations gets intercepted
     * @param taskContent to save
     * @param guid of the task to update, {@code null} to use the task ID of the description
     * @return the guid the task has on save, same as param in update
     */
    private GUID saveTask(TaskPlannerForUsers taskPlanner, TaskDescription taskContent, GUID guid)
    {
        TaskDefinition tDef = TaskDescription.toTask(taskContent);
        // An explicit guid wins over the description's own ID, so '/taskID/import' always targets
        // that task.
        GUID taskIDRet = guid != null ? guid : taskContent.getTaskId();
        // Any ID means update; a new task is only added when neither ID is present.
        if(taskIDRet != null)
        {
            /*
             * Overwrite the task with this ID.
             */
            taskPlanner.updateTask(taskIDRet, tDef);
            return taskIDRet;
        }
        // successfully saved the new task, return the corresponding uuid
        return taskPlanner.addTask(tDef);
    }
}
