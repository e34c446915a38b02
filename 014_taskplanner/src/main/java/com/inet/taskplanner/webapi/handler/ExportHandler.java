package com.inet.taskplanner.webapi.handler;

import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.server.internalapi.TaskShortDescription;
import com.inet.taskplanner.webapi.handler.guid.viewtask.TaskDescription;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Endpoint for returning all information of the task(s) as Json. Two possible endpoints can be registered, using the
 * same instance of this class.
 */
public class ExportHandler extends RequestHandler<Void, Void> {

    private boolean includeAll;

    /**
     * @param includeAll if true all tasks are included else only tasks for the current user
     */
    public ExportHandler(boolean includeAll) {
        // With includeAll the handler serves export/all; without it, it serves plain export.
        super(includeAll ? new String[] { "export", "all" } : new String[] { "export" });
        this.includeAll = includeAll;
    }

    /**
     * Summary function for both end points.
     * 
     * @param request the request
     * @param response the response
     * @param context the context
     * @param path The part in the path of URL after webapi/taskplanner/export
     * @param dryRun check only
     * @throws IOException if stream fails
     */
    public void exportTasks(HttpServletRequest request, HttpServletResponse response, Void context, List<String> path, boolean dryRun) throws IOException {
        TaskPlannerForUsers users = TaskPlannerForUsers.getInstance();
        Collection<TaskShortDescription> shortDescriptions = null;
        // The own-tasks variant lists only the current user's tasks, and the "all" variant lists
        // every task.
        List<TaskShortDescription> listOfShortDescriptions = includeAll ? users.listAllTasks() : users.listUserTasks();
        // This sorts in place, so the returned list has to be modifiable. Sorting by id keeps the
        // export order the same between calls.
        Collections.sort(listOfShortDescriptions, (TaskShortDescription a, TaskShortDescription b) -> a.getId().compareTo(b.getId()));
        shortDescriptions = listOfShortDescriptions;
        List<TaskDescription> description = new ArrayList<>();
        for (TaskShortDescription taskShortDescription : shortDescriptions) {
            // The short description id is a string and is turned back into a GUID for the lookups.
            GUID taskId = GUID.valueOf(taskShortDescription.getId());
            TaskDefinition taskDefinition = users.getTaskDefinition(taskId);
            TaskExecution taskExecution = users.getTaskExecution(taskId);
            // A task whose definition or execution comes back null is skipped, so the export can
            // hold fewer entries than the list.
            if (taskDefinition != null && taskExecution != null) {
                description.add(TaskDescription.from(taskDefinition, taskExecution));
            }
        }
        // The export only reads data, so dryRun makes no difference to the output.
        ResponseWriter.json(response, description);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHelpPageKey() {
        return includeAll ? "taskplanner-webapi.exportall" : "taskplanner-webapi.export";
    }

    @Override
    public Void handle(HttpServletRequest request, HttpServletResponse response, Void data, boolean dryRun) throws IOException {
        exportTasks(request, response, data, null, dryRun);
        return null;

    }

}
