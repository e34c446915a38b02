/*
 * Moves or copies tasks from one owner to another for the maintenance client. moveTasks resolves
 * both user IDs, mapping the special conversion ID to the privileged account. It rejects a missing
 * or locked source and a missing or inactive target. Then, for each task the source owns, it
 * removes the task unless copying, adjusts the system-task flag and adds the same definition under
 * the target.
 */
package com.inet.taskplanner.maintenance.handler;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.maintenance.data.MoveTaskPlannerTasksRequest;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;

/**
 * The maintenance handler for requests that intend to move tasks.
 *
 */
public class MoveTasksHandler extends MaintenanceHandler<MoveTaskPlannerTasksRequest, Void> {

    @Override
    public String getMethodName() {
        return "taskplanner_maintenance_movetasks";
    }


    /**
     * Moves tasks of a user onto another user. If 'shouldCopy' is set, the tasks are copied and the original tasks
     * are still present afterwards.
     */
    public Void moveTasks( MoveTaskPlannerTasksRequest request ) throws ClientMessageException {

        String fromIdString = request.getFromUserId();
        GUID fromUserId = GUID.valueOf( fromIdString );
        if( fromUserId == null ) {
            throw new ClientMessageException( TaskPlannerCodes.UnknownUser.getMsg() );
        }

        String toIdString = request.getToUserId();
        GUID toUserId;

        // Only the conversion ID is special here; any other string, including SYSTEM_TASK_OWNER,
        // goes through GUID.valueOf.
        if( "SYSTEM_TASK_CONVERSION".equals( toIdString ) ) {
            toUserId = UserManager.PRIVILEGED_ACCOUNT_ID;
        } else {
            toUserId = GUID.valueOf( toIdString );
            if( toUserId == null ) {
                throw new ClientMessageException( TaskPlannerCodes.UnknownUser.getMsg() );
            }
        }

        UserAccount fromUser = UserManager.getInstance().getUserAccount( fromUserId );
        UserAccount toUser = UserManager.getInstance().getUserAccount( toUserId );
        // The source must exist and be unlocked but need not be active; the target must be active,
        // and only the source's lock field is read.
        if( fromUser == null || toUser == null || !toUser.isActive() ) {
            throw new ClientMessageException( TaskPlannerCodes.UnknownUser.getMsg() );
        }

        String locked = (String)fromUser.getValue( UsersAndGroups.FIELD_USER_LOCKED );
        if( locked != null ) {
            throw new ClientMessageException( TaskPlannerCodes.UnknownUser.getMsg() );
        }

        ArrayList<String> stringTaskIds = request.getTaskIds();

        TaskPlanner planner = TaskPlanner.getInstance();
        // A malformed ID is logged and skipped, so it does not stop the loop; tasks handled
        // earlier stay moved.
        for( String stringTaskId : stringTaskIds ) {
            GUID taskId = GUID.valueOf( stringTaskId );
            if( taskId == null ) {
                TaskPlannerServerPlugin.LOGGER.error( TaskPlannerCodes.TaskDoesNotExist.getMsg( "" + stringTaskId ) );
                continue;
            }

            TaskDefinition definition = planner.getTaskDefinition( taskId );
            TaskExecution execution = planner.getTaskExecution( taskId );

            if( definition == null || execution == null ) {
                continue;
            }

            String userString = ( execution.getOwnerId() == null ? "" : execution.getOwnerId().toString() );
            // Ownership is compared as strings against the raw request ID, so a source ID that
            // parses to the owner's GUID but is written differently from its toString form fails
            // here.
            if( !fromIdString.equals( userString ) ) {
                // the task does not belong to the given user
                TaskPlannerServerPlugin.LOGGER.error( TaskPlannerCodes.TaskDoesNotExist.getMsg( "" + taskId ) );
                continue;
            }

            // With shouldCopy the original stays and a second task is added from the same
            // definition object.
            if( !request.isShouldCopy() ) {
                planner.removeTask( taskId );
            }

            // Leaving the privileged account clears the system flag and entering it sets it; if
            // both IDs are the privileged account, the flag ends true.
            if( UserManager.PRIVILEGED_ACCOUNT_ID.equals( fromUserId ) ) {
                definition.setSystemTask( false );
            }

            if( UserManager.PRIVILEGED_ACCOUNT_ID.equals( toUserId ) ) {
                definition.setSystemTask( true );
            }

            planner.addTask( definition, toUserId );
        }

        return null;
    }


    @Override
    public Void invoke( MoveTaskPlannerTasksRequest request ) throws ClientMessageException {
        return moveTasks( request );
    }

}
