package com.inet.taskplanner.server.internal;

import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.server.api.TaskPlanner;

/**
 * More permissions
 * 
 */
public final class TaskPlannerPermissions2
{

  /**
   * check taskplanner admin permission and server admin permission
   * 
   * @return true if both permissions are true
   */
  public static boolean isTaskPlannerAdmin()
  {
    // Both checks must pass; the task planner admin permission without configuration permission is
    // not enough.
    return SystemPermissionChecker.checkAccess( TaskPlanner.PERMISSION_TASKPLANNER_ADMIN )
           && SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );
  }

}
