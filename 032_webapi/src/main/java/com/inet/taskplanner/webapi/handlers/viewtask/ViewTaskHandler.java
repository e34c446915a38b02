/*
 * Answers a request for a single task by sending its description as JSON. `handle` accepts the
 * request only when it has no query parameters and the path splits into exactly one segment equal
 * to the task id. Anything else gets a not-found response. `sendTaskDescription` then loads the
 * task's definition and execution and sends the result of `TaskDescription.from`.
 */
package com.inet.taskplanner.webapi.handlers.viewtask;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.webapi.PathSegments;
import com.inet.taskplanner.webapi.ResponseWriter;
import com.inet.taskplanner.webapi.handlers.RequestHandler;

import java.io.IOException;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Handler for every request for a specific task.
 */
public class ViewTaskHandler extends RequestHandler {

    /**
     * Creates new instance for the handler path "view".
     */
    public ViewTaskHandler() {
        super( "view", HandlerAccess.IS_REQUIRED );
    }


    @Override
    public void handle( HttpServletRequest request, HttpServletResponse response, GUID taskId ) throws IOException {
        // Any query parameter at all rejects the request rather than being ignored.
        if( !request.getParameterMap().isEmpty() ) {
            ResponseWriter.sendNotFound( response );
            return;
        }

        List<String> path = PathSegments.splitPath( request.getPathInfo() );
        // The path segment is compared as text with the id's string form, so it must match
        // exactly.
        if( path.size() != 1 || !taskId.toString().equals( path.get( 0 ) ) ) {
            ResponseWriter.sendNotFound( response );
            return;
        }

        sendTaskDescription( response, taskId );
    }

    private void sendTaskDescription( HttpServletResponse response, GUID taskId ) throws IOException {
        TaskPlannerForUsers service = TaskPlannerForUsers.getInstance();

        TaskDefinition definition = service.getTaskDefinition( taskId );
        TaskExecution execution = service.getTaskExecution( taskId );
        // Both objects are required because `TaskDescription.from` reads from each; if either is
        // missing, the response is not found.
        if( definition == null || execution == null ) {
            ResponseWriter.sendNotFound( response );
        } else {
            ResponseWriter.sendJson( response, TaskDescription.from( definition, execution ) );
        }
    }
}
