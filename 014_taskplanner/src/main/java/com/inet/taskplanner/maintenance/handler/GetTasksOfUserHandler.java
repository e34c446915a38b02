/*
 * Lists one owner's tasks for the maintenance client as name-sorted maps of strings.
 * getTasksOfUser turns the request's ID into an owner GUID, mapping two special IDs to the
 * privileged account. It rejects unknown, locked or invalid owners with an UnknownUser message.
 * buildTasksResponse then reads each task definition from the task planner and adds a flag telling
 * whether the owner lacks the Task Planner permission.
 */
package com.inet.taskplanner.maintenance.handler;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.maintenance.data.GetTaskPlannerTasksOfUserRequest;
import com.inet.taskplanner.maintenance.data.GetTaskPlannerTasksOfUserResponse;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The maintenance handler for all requests that intend to access a user's assigned tasks.
 *
 */
public class GetTasksOfUserHandler
        extends MaintenanceHandler<GetTaskPlannerTasksOfUserRequest, GetTaskPlannerTasksOfUserResponse> {

    @Override
    public String getMethodName() {
        return "taskplanner_maintenance_gettasksofuser";
    }


    /**
     * Returns the tasks that are assigned to the given user.
     *
     * @param request the request with the user's ID as a string
     * @return the response with the tasks of the given user
     */
    public GetTaskPlannerTasksOfUserResponse getTasksOfUser( GetTaskPlannerTasksOfUserRequest request )
            throws ClientMessageException {
        String taskIdString = request.getUserId();
        GUID userId;

        // The user ID is SYSTEM_TASK_OWNER or SYSTEM_TASK_CONVERSION when trying to access system tasks.
        if( "SYSTEM_TASK_CONVERSION".equals( taskIdString ) || "SYSTEM_TASK_OWNER".equals( taskIdString ) ) {
            // Both special IDs read the privileged account's tasks with the permission flag forced
            // to true, so system task lists never report a missing permission.
            return buildTasksResponse( UserManager.PRIVILEGED_ACCOUNT_ID, true );
        }

        userId = GUID.valueOf( taskIdString );
        UserAccount user = UserManager.getInstance().getUserAccount( userId );
        // The permission is looked up before the account is checked, but its result is only used
        // when the account exists.
        boolean havePermission =
                SystemPermissionChecker.hasAnyPermission( userId, TaskPlanner.PERMISSION_TASKPLANNER );
        if( user != null ) {

            // Any non-null value in the locked field, whatever its content, makes the user count
            // as unknown.
            String locked = (String)user.getValue( UsersAndGroups.FIELD_USER_LOCKED );
            if( locked != null ) {
                throw new ClientMessageException( TaskPlannerCodes.UnknownUser.getMsg() );
            }

            if( !TaskPlannerForUsers.checkIsValidTaskOwner( user.getID() ) ) {
                throw new ClientMessageException( TaskPlannerCodes.UnknownUser.getMsg() );
            }

            return buildTasksResponse( userId, havePermission );
        }

        throw new ClientMessageException( TaskPlannerCodes.UnknownUser.getMsg() );
    }


    private static @Nonnull GetTaskPlannerTasksOfUserResponse buildTasksResponse( GUID userId,
                                                                                  boolean havePermission ) {
        TaskPlanner planner = TaskPlanner.getInstance();

        List<GUID> taskIds = planner.getUserTaskIDs( userId );
        ArrayList<HashMap<String, String>> tasks = new ArrayList<HashMap<String, String>>();
        taskIds.forEach( taskId -> {
            TaskDefinition task = planner.getTaskDefinition( taskId );
            // Task IDs without a definition are skipped silently, so the list can be shorter than
            // getUserTaskIDs returned.
            if( task != null ) {

                HashMap<String, String> taskData = new HashMap<String, String>();
                taskData.put( "taskId", taskId.toString() );
                taskData.put( "name", task.getName() );
                taskData.put( "description", task.getDescription() );
                // Booleans are stored as the strings "true" or "false" because every map value is
                // a String.
                taskData.put( "active", task.isActivated() + "" );
                // All tasks in one response share this value, since it depends only on the owner,
                // not on the task.
                taskData.put( "isSystemTask", UserManager.PRIVILEGED_ACCOUNT_ID.equals( userId ) + "" );
                tasks.add( taskData );
            }
        } );

        // Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
        tasks.sort( Comparator.comparing( e -> e.get( "name" ) ) );

        // The flag is inverted because the response field means no permission; a permitted user
        // yields false.
        return new GetTaskPlannerTasksOfUserResponse( tasks, !havePermission );
    }


    @Override
    public GetTaskPlannerTasksOfUserResponse invoke( GetTaskPlannerTasksOfUserRequest request )
            throws ClientMessageException {
        return getTasksOfUser( request );
    }

}
