/*
 * Answers web API requests for one task addressed by its GUID. A plain request writes the task's
 * description as JSON. The constructor registers four action handlers, named activate, deactivate,
 * delete and execute, each pairing a help key with a call on the task planner for the given task
 * id.
 */
package com.inet.taskplanner.webapi.handler.guid;

import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.GUIDInfoHandler;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.webapi.handler.guid.viewtask.TaskDescription;

import java.io.IOException;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class TaskInfoHandler extends GUIDInfoHandler
{

    /**
     * The planner instance is fetched once here and captured by all four lambdas, so actions use
     * the instance current at construction.
     */
    public TaskInfoHandler() {
        TaskPlannerForUsers taskPlanner = TaskPlannerForUsers.getInstance();

        registerRequestHandler( new TaskActionHandler( "activate", "taskplanner-webapi.taskid.activation", ( taskId ) -> taskPlanner.activateTask( taskId)));
        registerRequestHandler( new TaskActionHandler( "deactivate", "taskplanner-webapi.taskid.deactivation", ( taskId ) -> taskPlanner.deactivateTask( taskId)));
        registerRequestHandler( new TaskActionHandler( "delete", "taskplanner-webapi.taskid.delete", ( taskId ) -> taskPlanner.removeTask( taskId)));
        registerRequestHandler( new TaskActionHandler( "execute", "taskplanner-webapi.taskid.execute", ( taskId ) -> taskPlanner.executeTask( taskId)));
    }


    /**
     * Writes the description of the task as JSON.
     * @param request the request
     * @param response the response
     * @param taskId the id of the task
     * @throws IOException if writing fails
     */
    public void describeTask(HttpServletRequest request, HttpServletResponse response, GUID taskId, List<String> parameters, boolean preview) throws IOException {
        // A missing id answers 404 before any planner lookup.
        if(taskId == null){
            ResponseWriter.notFound(response);
            return;
        }
        TaskPlannerForUsers taskPlanner = TaskPlannerForUsers.getInstance();
        TaskDefinition task = taskPlanner.getTaskDefinition(taskId);
        TaskExecution taskExcecution = taskPlanner.getTaskExecution(taskId);

        // TaskDescription is built from both the definition and its execution, so if either is
        // missing the response is 404 rather than partial JSON.
        if(task == null || taskExcecution == null) {
            ResponseWriter.notFound(response);
            return;
        }

        ResponseWriter.json( response, TaskDescription.from(task, taskExcecution) );
    }

    @Override
    public String getHelpPageKey() {
        // Serves as the prefix of the help keys given to the action handlers in the constructor.
        return "taskplanner-webapi.taskid";
    }

    @Override
    public void handle( HttpServletRequest request, HttpServletResponse response, GUID objectGUID, List parameter, boolean preview )
            throws IOException {
        describeTask(request, response, objectGUID, parameter, preview);

    }
}
