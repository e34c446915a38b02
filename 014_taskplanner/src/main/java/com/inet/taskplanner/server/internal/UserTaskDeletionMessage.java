/*
 * Supplies a warning for deleting a user who still owns tasks: it counts the user's task ids from
 * TaskPlanner and returns a localized message with that count.
 */
package com.inet.taskplanner.server.internal;

import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroupsmanager.api.UserDeletionMessageProvider;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Shows a warning message if tasks exist for the user.
 *
 */
public class UserTaskDeletionMessage implements UserDeletionMessageProvider
{

  /**
   * {@inheritDoc}
   */
  @Override
  public String getUserDeletionMessage( @Nonnull UserAccount user )
  {
    List<?> userTasks = TaskPlanner.getInstance().getUserTaskIDs( user.getID() );
    if( userTasks.isEmpty() )
    {
      // Returning null means no warning is shown for a user without tasks.
      return null;
    }
    else
    {
      return TaskPlannerServerPlugin.MSG_CLIENT.getMsg( "taskplanner.userdeletionwarningmessage", userTasks.size() );
    }
  }

}
