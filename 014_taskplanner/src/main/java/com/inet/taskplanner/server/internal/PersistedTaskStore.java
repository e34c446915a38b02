/*
 * Keeps the system task list as a single JSON string in a field of the all-users group. loadTasks
 * parses that string into a list of InternalTask, saveTasks serializes a list and writes it back
 * whole, and clearTasks removes the field. Each call goes to the UserGroupManager singleton with
 * nothing cached, so every load parses the stored value again.
 */
package com.inet.taskplanner.server.internal;

import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.logging.Logger;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

class PersistedTaskStore
{
  private static final Logger LOGGER = TaskPlannerServerPlugin.LOGGER;

  @Nonnull
  List<InternalTask> loadTasks()
  {
    try
    {
      String json = UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUPID_ALLUSERS ).getValue( TaskPlannerFields.SYSTEM_TASKS );
      // A missing or empty value falls through to the empty list below, the same result as a parse
      // failure.
      if( json != null && json.length() > 0 )
      {
        Json gsonAdapter = new Json();
        // The parameterized type makes the parser build an ArrayList of InternalTask and not
        // untyped maps.
        @SuppressWarnings( "unchecked" )
        List<InternalTask> tasks = (List<InternalTask>)gsonAdapter.fromJson( json, new JsonParameterizedType( ArrayList.class, new Type[]{ InternalTask.class } ), Json.NULL_MAP );
        return tasks;
      }
    }
    catch( Exception e )
    {
      // Any failure, including a malformed stored value, is logged and reported as an empty task
      // list.
      LOGGER.error( e );
    }

    return new ArrayList<>();
  }

  void saveTasks( @Nonnull List<InternalTask> tasks )
  {
    Json gsonAdapter = new Json();
    String json = gsonAdapter.toJson( tasks );
    MutableUserGroupData data = new MutableUserGroupData();
    data.put( TaskPlannerFields.SYSTEM_TASKS, json );
    // Replaces the stored list as a whole; callers must pass every system task, not only changed
    // ones.
    UserGroupManager.getInstance().updateGroupData( UsersAndGroups.GROUPID_ALLUSERS, data );
  }

  void clearTasks()
  {
    MutableUserGroupData data = new MutableUserGroupData();
    data.remove( TaskPlannerFields.SYSTEM_TASKS );
    UserGroupManager.getInstance().updateGroupData( UsersAndGroups.GROUPID_ALLUSERS, data );
  }
}
