package com.inet.taskplanner.webapi.handlers;

import com.inet.id.GUID;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.server.internalapi.TaskShortDescription;
import com.inet.taskplanner.webapi.PathSegments;
import com.inet.taskplanner.webapi.ResponseWriter;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Lists the short descriptions of the tasks of the active user, or of all tasks.
 *
 */
public class ListHandler extends RequestHandler
{

    /**
     * Creates the handler with the name "list".
     */
    public ListHandler()
    {
        // NOT_ALLOWED, so '/taskID/list' is answered with 404.
        super("list", HandlerAccess.NOT_ALLOWED);
    }

    /**
     * @return the path segment selecting all tasks
     */
    public String getAllKeyword()
    {
        return "all";
    }

    @Override
    public void handle( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nullable GUID taskID ) throws IOException
    {
        // Any query parameter gives 404.
        if(!req.getParameterMap().isEmpty())
        {
            // no cases with GET parameters supported
            ResponseWriter.sendNotFound(resp);
            return;
        }
        /*
         * Support list or list/all, showing entries of the current user or all entries.
         */
        List<String> pathSegments = PathSegments.splitPath(req.getPathInfo());
        int pathPartCount = pathSegments.size();
        // Strict: only 'list' and 'list/all' succeed, while 'list/x' or 'list/all/x' fall through
        // to 404. splitPath drops a trailing slash, so 'list/' still lists.
        if(pathPartCount > 0 && getName().equals(pathSegments.get(0)))
        {
            if( pathPartCount == 1)
            {
                // list for active plugin user
                writeTaskList( resp, false );
                return;
            }
            else if( pathPartCount == 2 && getAllKeyword().equals(pathSegments.get(1)))
            {
                // list all tasks
                writeTaskList( resp, true );
                return;
            }
        }
        ResponseWriter.sendNotFound(resp);
    }

    private void writeTaskList(HttpServletResponse resp, boolean all) throws IOException
    {
        TaskPlannerForUsers taskPlanner = TaskPlannerForUsers.getInstance();
        List<TaskShortDescription> tasks = all ? taskPlanner.listAllTasks() : taskPlanner.listUserTasks();
        // Sorted by ID in place for a stable order.
        Collections.sort(tasks, (t0, t1) -> t0.getId().compareTo(t1.getId()));
        ResponseWriter.sendJson(resp, tasks);
    }
}
