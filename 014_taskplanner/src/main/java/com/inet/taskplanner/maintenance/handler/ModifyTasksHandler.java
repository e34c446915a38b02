package com.inet.taskplanner.maintenance.handler;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.maintenance.data.ModifyTasksRequest;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;

/** A generic handler that is used to process maintenance requests that intend to modify tasks. */
public abstract class ModifyTasksHandler<INPUT extends ModifyTasksRequest, OUTPUT>
        extends MaintenanceHandler<INPUT, OUTPUT> {

    /**
     * Checks that the given user exists and is active and processes each of the given task IDs.
     *
     * @param request the request with the user ID and the task IDs
     * @return always {@code null}
     * @throws ClientMessageException if the user is unknown or inactive
     */
    public OUTPUT handleRequest( INPUT request ) throws ClientMessageException {

        // If the ID yields no GUID, the request is rejected as an unknown user before any task is
        // looked at.
        GUID fromUserGuid = GUID.valueOf( request.getFromUserId() );
        if( fromUserGuid == null ) {
            throw new ClientMessageException( TaskPlannerCodes.UnknownUser.getMsg() );
        }

        UserAccount fromUser = UserManager.getInstance().getUserAccount( fromUserGuid );
        // Only existence and the active flag of the owner are checked here, and a failure aborts
        // the whole batch.
        if( fromUser == null || !fromUser.isActive() ) {
            throw new ClientMessageException( TaskPlannerCodes.UnknownUser.getMsg() );
        }

        TaskPlanner planner = TaskPlanner.getInstance();
        ArrayList<String> tasks = request.getTaskIds();
        // Unparseable or foreign task IDs are logged and skipped. One bad ID never aborts the
        // rest, and the request still returns normally.
        for( String taskStringId : tasks ) {
            GUID taskId = GUID.valueOf( taskStringId );
            if( taskId == null ) {
                TaskPlannerServerPlugin.LOGGER.error( TaskPlannerCodes.TaskDoesNotExist.getMsg( "" + taskStringId ) );
                continue;
            }

            TaskExecution execution = planner.getTaskExecution( taskId );
            // This ownership check keeps a request from touching another owner's task by listing
            // its ID. A task without an execution is treated the same way.
            if( execution == null || !fromUserGuid.equals( execution.getOwnerId() ) ) {
                // the task does not belong to the given user
                TaskPlannerServerPlugin.LOGGER.error( TaskPlannerCodes.TaskDoesNotExist.getMsg( "" + taskId ) );
                continue;
            }

            // Called once per accepted ID, in request order. Duplicate IDs in the request are
            // processed again.
            processTask( taskId );
        }

        // Subclasses use Void as OUTPUT, so null is the only result.
        return null;
    }


    /**
     * Each task ID is grabbed from the request and processed in this method.
     *
     * @param taskId the task ID
     */
    protected abstract void processTask( GUID taskId );


    @Override
    public OUTPUT invoke( INPUT request ) throws ClientMessageException {
        // Delegates so that handleRequest can also be called directly with the same checks.
        return handleRequest( request );
    }

}
