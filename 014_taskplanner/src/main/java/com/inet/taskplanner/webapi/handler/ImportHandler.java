package com.inet.taskplanner.webapi.handler;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.webapi.handler.guid.viewtask.TaskDescription;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Imports a task into taskplanner
 */
public class ImportHandler extends RequestHandler<Void, Void> {

    public ImportHandler() {
        super("import");
    }

    /**
     * Import a task, if the passed Json contains an array of {@link TaskDescription}, all are imported
     * 
     * @param request the request
     * @param response the response
     * @param context the context
     * @param dryRun check only
     * @throws IOException if stream fails
     */
    public void importTasks(HttpServletRequest request, HttpServletResponse response, Void context, boolean dryRun) throws IOException {
        TaskPlannerForUsers users = TaskPlannerForUsers.getInstance();
        List<GUID> guidList = new ArrayList<>();
        // The whole body is read as UTF-8 and trimmed, so a body of only whitespace counts as
        // empty.
        String value =IOFunctions.readString(request.getInputStream(), StandardCharsets.UTF_8).trim();

        if (value.length() == 0) {
            // An empty body is answered as not found and rejected before any task is touched.
            ResponseWriter.notFound(response);
            throw new ClientMessageException(
                    TaskPlannerServerPlugin.MSG.getMsg("noContentSet",
                            TaskPlannerServerPlugin.MSG.getMsg("noContentSet.execute")));
        }
        
        // A body starting with '{' is read as one task object, and anything else is parsed as an
        // array of task descriptions. Either way the response is a JSON list of ids.
        if (value.charAt(0) == '{')  {
            TaskDescription taskDescription = new Json().fromJson(value, TaskDescription.class);
            guidList.add(importTask(users, taskDescription, null, dryRun));
        } else {
            TaskDescription[] taskDescriptions = new Json().fromJson(value, TaskDescription[].class);
            for (TaskDescription taskDescription : taskDescriptions) {
                // Tasks are imported one at a time. If a later one throws, the earlier ones are
                // already added or updated.
                guidList.add(importTask(users, taskDescription, null, dryRun));
            }
        }
        ResponseWriter.json(response, guidList);
    }

    /**
     * Updates a task with the passed description or create a new one
     * 
     * @param users users for task access
     * @param description description to import
     * @param id the task id, may be null
     * @param dryRun check only
     * @return the taskId
     */
    public static GUID importTask(TaskPlannerForUsers users, TaskDescription description, GUID id, boolean dryRun) {
        // The description is converted before the dry-run check, so an invalid description also
        // fails in a dry run.
        TaskDefinition taskDefinition = TaskDescription.toTask(description);
        GUID taskId = id;
        // An explicit id takes precedence, and the id from the description is used only when none
        // is given.
        if (taskId == null) {
            taskId = description.getTaskId();
        }
        if (dryRun) {
            if (taskId == null) {
                // A dry run without an id returns a freshly generated id that is not stored
                // anywhere.
                return GUID.generateNew();
            }
            return taskId;
        }
        if (taskId != null) {
            // With a known id the existing task is updated in place. Without one, a new task is
            // added, and its id comes from addTask.
            users.updateTask(taskId, taskDefinition);
            return taskId;
        } else {
            return users.addTask(taskDefinition);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHelpPageKey() {
        return "taskplanner-webapi.import";
    }

    @Override
    public Void handle(HttpServletRequest request, HttpServletResponse response, Void data, boolean dryRun) throws IOException {
        importTasks(request, response, data, dryRun);
        return null;
    }

}
