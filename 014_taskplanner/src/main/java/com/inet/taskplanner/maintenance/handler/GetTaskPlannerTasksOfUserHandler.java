/*
 * Answers the maintenance request for one user's tasks. It resolves the requested id to an account
 * and rejects unknown or inactive accounts. It then turns each of that user's task definitions
 * into a map of strings and returns the maps sorted by name. invoke hands the request straight to
 * fetchUserTasks, and getMethodName supplies the method name string for this handler.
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
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Returns TaskPlanner-Tasks of a given user
 *
 */
public class GetTaskPlannerTasksOfUserHandler extends MaintenanceHandler<GetTaskPlannerTasksOfUserRequest, GetTaskPlannerTasksOfUserResponse>
{
  /**
   * creates the GUI-Response for a GetTaskPlannerTasksOfUserRequest. The tasks of the requested user are returned, sorted by name.
   *
   * @param request the request
   * @return the response
   * @throws ClientMessageException if the user is unknown or inactive
   */
  public GetTaskPlannerTasksOfUserResponse fetchUserTasks( GetTaskPlannerTasksOfUserRequest request ) throws ClientMessageException
  {
    String userIdString = request.getUserId();
    // The literals SYSTEM_TASK_OWNER and SYSTEM_TASK_CONVERSION stand for the owner of the system tasks.
    GUID userID = "SYSTEM_TASK_OWNER".equals( userIdString ) || "SYSTEM_TASK_CONVERSION".equals( userIdString )
                    ? UserManager.PRIVILEGED_ACCOUNT_ID : GUID.valueOf( userIdString );
    UserAccount userAccount = UserManager.getInstance().getUserAccount( userID );
    // The permission check is made for the requested user, not the caller, and its negation
    // becomes the second argument of the response.
    boolean isAdmin = SystemPermissionChecker//
                                             .hasAnyPermission( userID, TaskPlanner.PERMISSION_TASKPLANNER );

    // The account lookup and permission check happen before this test, but no task is read until
    // the account is known to exist and be active.
    if( userAccount == null || !userAccount.isActive() )
    {
      throw new ClientMessageException( TaskPlannerCodes.UnknownUser.getMsg() );
    }

    TaskPlanner taskPlanner = TaskPlanner.getInstance();
    List<GUID> tasks = taskPlanner.getUserTaskIDs( userID );
    ArrayList<HashMap<String, String>> taskList = new ArrayList<HashMap<String, String>>();
    tasks.forEach( taskID -> {
      // An id whose definition lookup returns null is skipped, so the returned list can be shorter
      // than the list of task ids.
      TaskDefinition task = taskPlanner.getTaskDefinition( taskID );
      if( task != null )
      {
        HashMap<String, String> taskData = new HashMap<>();
        taskData.put( "taskId", taskID.toString() );
        taskData.put( "name", task.getName() );
        taskData.put( "description", task.getDescription() );
        // Concatenating with an empty string stores the flag as the text "true" or "false".
        taskData.put( "active", "" + task.isActivated() );

        taskList.add( taskData );
      }
    } );
    // Sorts by the natural order of the name string; a task with a null name would make this
    // comparison throw a NullPointerException.
    taskList.sort( Comparator.comparing( taskmap -> taskmap.get( "name" ) ) );

    return new GetTaskPlannerTasksOfUserResponse( taskList, !isAdmin );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "taskplanner_maintenance_gettasksofuser";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GetTaskPlannerTasksOfUserResponse invoke( GetTaskPlannerTasksOfUserRequest parameter ) throws ClientMessageException
  {
    return fetchUserTasks( parameter );
  }

}
