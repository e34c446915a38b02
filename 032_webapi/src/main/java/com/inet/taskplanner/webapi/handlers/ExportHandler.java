package com.inet.taskplanner.webapi.handlers;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.server.internalapi.TaskShortDescription;
import com.inet.taskplanner.webapi.PathSegments;
import com.inet.taskplanner.webapi.ResponseWriter;
import com.inet.taskplanner.webapi.handlers.viewtask.TaskDescription;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Export all tasks, or only user-added tasks in taskplanner
 *
 */
public class ExportHandler extends RequestHandler
{

    /**
     * Creates the handler with the name "export".
     */
    public ExportHandler()
    {
        // NOT_ALLOWED, so '/taskID/export' is answered with 404 by the servlet.
        super("export", HandlerAccess.NOT_ALLOWED);
    }

    /**
     * @return the path segment selecting all tasks
     */
    public String getAllKeyword()
    {
        return "all";
    }

    /** {@inheritDoc} */
    @Override
    public void handle( HttpServletRequest req, HttpServletResponse resp, GUID taskID ) throws IOException
    {
        List<String> pathSegments = PathSegments.splitPath(req.getPathInfo());
        int pathPartCount = pathSegments.size();
        // Lenient, unlike the list handler: 'export', 'export/x' and 'export/all/x' all export the
        // active user's tasks; only exactly 'export/all' exports everything.
        if(pathPartCount > 0 && getName().equals(pathSegments.get(0)))
        {
            // export/all exports all tasks, anything else only the tasks of the active user
            if( pathPartCount == 2 && getAllKeyword().equals(pathSegments.get(1)))
            {
                // export all tasks
                writeTasks(resp, true);
            }
            else
            {
                // export all, just from active user
                writeTasks(resp, false);
            }
        }
        else
        {
            // path does not start with the handler name
            ResponseWriter.sendNotFound(resp);
        }
    }

    private void writeTasks(HttpServletResponse resp, boolean allTasks) throws IOException
    {
        TaskPlannerForUsers taskPlanner = TaskPlannerForUsers.getInstance();
        // get tasks as short descriptions
        List<TaskShortDescription> tasks = allTasks ? taskPlanner.listAllTasks() : taskPlanner.listUserTasks();
        // Sorted by ID so repeated exports list tasks in the same order. The returned list is
        // sorted in place.
        Collections.sort(tasks, (t0, t1) -> t0.getId().compareTo(t1.getId()));
        List<TaskDescription> result = new ArrayList<>();
        // convert short-descriptions into task definitions, as we need to write out all current values to resp
        for( TaskShortDescription taskShort : tasks )
        {
            GUID guid = GUID.valueOf(taskShort.getId());
            TaskDefinition taskDef = taskPlanner.getTaskDefinition(guid);
            TaskExecution taskExec = taskPlanner.getTaskExecution(guid);
            // Skipped tasks are left out silently, so the result may hold fewer entries than the
            // listing.
            if(taskDef == null || taskExec == null)
            {
                // skip tasks without definition or execution
                continue;
            }
            result.add(TaskDescription.from(taskDef, taskExec));
        }
        ResponseWriter.sendJson(resp, result);
    }
}
