/*
 * Moves or copies selected tasks from one user to another for the maintenance view. Both user ids
 * must parse and resolve to active accounts, or the whole request fails with an unknown-user
 * message before any task is touched. After that each task id is handled on its own: ids that do
 * not parse, have no definition or execution, or belong to another owner are skipped. Only the
 * first and last of those cases log an error. A move removes the task and then adds it under the
 * target user; a copy only adds it.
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
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;

/**
 * Moves TaskPlanner-tasks between users.
 *
 */
public class MoveTaskPlannerTasksHandler extends MaintenanceHandler<MoveTaskPlannerTasksRequest, Void>
{
  /**
   * Move/copies tasks depending on given MoveTaskPlannerTasksRequest.
   *
   * @throws com.inet.http.ClientMessageException if one of the users is unknown or inactive
   */
  public Void moveTasks( MoveTaskPlannerTasksRequest request ) throws ClientMessageException
  {
    String fromUserIdString = request.getFromUserId();
    GUID fromUserId = GUID.valueOf( fromUserIdString );
    if( fromUserId == null )
    {
      throw new ClientMessageException( TaskPlannerCodes.UnknownUser.getMsg() );
    }

    GUID toUserId = GUID.valueOf( request.getToUserId() );
    if( toUserId == null )
    {
      throw new ClientMessageException( TaskPlannerCodes.UnknownUser.getMsg() );
    }

    UserAccount fromUser = UserManager.getInstance().getUserAccount( fromUserId );
    UserAccount toUser = UserManager.getInstance().getUserAccount( toUserId );
    // All four conditions are checked before the loop, so a bad user never leaves the tasks half
    // moved.
    if( fromUser == null || !fromUser.isActive() || toUser == null || !toUser.isActive() )
    {
      throw new ClientMessageException( TaskPlannerCodes.UnknownUser.getMsg() );
    }

    ArrayList<String> tasks = request.getTaskIds();
    TaskPlanner tp = TaskPlanner.getInstance();
    for( String taskString : tasks )
    {
      GUID taskID = GUID.valueOf( taskString );
      if( taskID == null )
      {
        TaskPlannerServerPlugin.LOGGER.error( TaskPlannerCodes.TaskDoesNotExist.getMsg( "" + taskString ) );
        continue;
      }
      TaskDefinition taskToCopy = tp.getTaskDefinition( taskID );
      TaskExecution taskToMoveOwner = tp.getTaskExecution( taskID );

      if( taskToCopy != null && taskToMoveOwner != null )
      {
        // The owner is compared as text with the original from-id string, and a task with no owner
        // compares as an empty string; a task owned by someone else is skipped with an error.
        if( !fromUserIdString.equals( taskToMoveOwner.getOwnerId() == null ? "" : taskToMoveOwner.getOwnerId().toString() ) )
        {
          TaskPlannerServerPlugin.LOGGER.error( TaskPlannerCodes.TaskDoesNotExist.getMsg( "" + taskID ) );
          continue;
        }
        if( !request.isShouldCopy() )
        {
          // The definition was read before removal, so the same object can still be added to the
          // new user after the task is gone.
          tp.removeTask( taskID ); // Remove task from the old user if !request.isShouldCopy() first..
        }
        tp.addTask( taskToCopy, toUserId ); // ..then add it to the new one
      }
    }

    // The response type is Void, so null is the only possible return value.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "taskplanner_maintenance_movetasks";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Void invoke( MoveTaskPlannerTasksRequest parameter ) throws ClientMessageException
  {
    return moveTasks( parameter );
  }

}
