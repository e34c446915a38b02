package com.inet.taskplanner.webapi.handler;

import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.server.internalapi.TaskShortDescription;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Endpoint to query all tasks in JSON format. Two endpoints with the same instance are registered to the
 * task planner folder structure, one showing only the user's tasks and the second showing all scheduler tasks.
 */
public class ListHandler extends RequestHandler<Void, Void> {

    /**
     * These scopes map to the paths list and list/all.
     */
    private static final String[] listScope = new String[] { "list" };

    private static final String[] listAllScope = new String[] { "list", "all" };

    private boolean includeAll;

    /**
     * @param includeAll if true all tasks are included else only tasks for the current user
     */
    public ListHandler(boolean includeAll) {
        super(includeAll ? listAllScope : listScope);
        this.includeAll = includeAll;
    }

    /**
     * Method to process the request. In this function, a task list is queried for GUIDs and returned to the client in JSON format.
     * Any GET parameter results in a not found response.
     * 
     * @param request the request
     * @param response the response
     * @param context the context
     * @param path The part in the path of URL after webapi/taskplanner/list
     * @throws IOException if the streams fails
     */
    public void listTasks(HttpServletRequest request, HttpServletResponse response, Void context, List<String> path, boolean dryRun) throws IOException {

        // Usage of /all without parameter gives a list of all tasks.
        if (!request.getParameterMap().isEmpty()) {
            // On either endpoint, any query parameter yields a not-found response and no list.
            ResponseWriter.notFound(response);
            return;
        }

        if (includeAll) {
            writeTaskList(response, true);
        } else {
            writeTaskList(response, false);
        }
    }

    /**
     * Get the task list or all task lists depending on includeAll.
     * 
     * @param response for the task lists.
     * @param includeAll true for all tasks.
     * @throws IOException
     */
    private void writeTaskList(HttpServletResponse response, boolean includeAll) throws IOException {
        TaskPlannerForUsers users = TaskPlannerForUsers.getInstance();
        List<TaskShortDescription> listOfShortDescriptions = includeAll ? users.listAllTasks() : users.listUserTasks();
        // This sorts in place, so the returned list has to be modifiable. Sorting by id gives a
        // stable order between calls.
        Collections.sort(listOfShortDescriptions, (TaskShortDescription a, TaskShortDescription b) -> a.getId().compareTo(b.getId()));
        ResponseWriter.json(response, listOfShortDescriptions);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHelpPageKey() {
        // The resulting keys are "taskplanner-webapi.list" and "taskplanner-webapi.listall".
        return "taskplanner-webapi.list" + (includeAll ? "all" : "");
    }

    @Override
    public Void handle(HttpServletRequest request, HttpServletResponse response, Void data, boolean dryRun) throws IOException {
        // Listing only reads data, so dryRun does not change the result.
        listTasks(request, response, data, null, dryRun);
        return null;

    }

}
