package com.inet.taskplanner.server.internal;

import com.inet.usersandgroups.api.UserGroupField;

/**
 * Fields stored in user groups
 */
public final class TaskPlannerFields
{

  /**
   * Stores a list of serialized system tasks in the all user group.
   */
  public static final UserGroupField<String> SYSTEM_TASKS = new UserGroupField<String>( "taskplanner.systemtasks" )
  {
    @Override
    public String getLabel()
    {
      // Holds the JSON list written by PersistedTaskStore.saveTasks; no label is given for this
      // field.
      return null;
    }
  };
}
