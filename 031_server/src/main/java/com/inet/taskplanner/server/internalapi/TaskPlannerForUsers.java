package com.inet.taskplanner.server.internalapi;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.ui.TaskOwnerFilter;
import com.inet.taskplanner.server.internal.InternalTask;
import com.inet.taskplanner.server.internal.TaskPlannerUtils;
import com.inet.taskplanner.server.internal.TaskManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Internal API for users. Tasks whose owner is rejected by a registered {@link TaskOwnerFilter} are not accessible.
 */
@InternalApi
public class TaskPlannerForUsers
{
  /**
   * Lazily created single instance; only getInstance reads or writes it.
   */
  private static TaskPlannerForUsers instance;

  /**
   * Get singleton
   *
   * @return the singleton
   */
  public synchronized static TaskPlannerForUsers getInstance()
  {
    // getInstance is synchronized, so concurrent first calls still create just one instance.
    if( instance == null )
    {
      instance = new TaskPlannerForUsers();
    }
    return instance;
  }

  /**
   * Returns information of a task execution if the owner of the task is accepted by all task owner filters.
   * 
   * @param taskID ID of the task
   * @return information of the task execution or null if there is none or the owner is not accepted
   */
  @Nullable
  public TaskExecution getTaskExecution( @Nonnull GUID taskID )
  {
    InternalTask task = TaskManager.getInstance().getTask( taskID );
    // The access check runs even when the task is null, and before the owner filters are
    // consulted.
    TaskPlannerUtils.checkTaskAccess( task );

    // An unknown ID is not rejected here; getTaskExecution is still asked and decides the result.
    // Only a known task with a rejected owner yields null at this point.
    if( task != null && !checkIsValidTaskOwner( task.getOwnerId() ) )
    {
      return null;
    }

    return TaskManager.getInstance().getTaskExecution( taskID );
  }

  /**
   * Returns a copy of the definition of a task.
   * 
   * @param taskID ID of the task
   * @return a copy of the task definition or null if the task does not exist or its owner is not accepted.
   */
  @Nullable
  public TaskDefinition getTaskDefinition( @Nonnull GUID taskID )
  {
    InternalTask task = TaskManager.getInstance().getTask( taskID );
    TaskPlannerUtils.checkTaskAccess( task );

    if( task != null && !checkIsValidTaskOwner( task.getOwnerId() ) )
    {
      return null;
    }

    // Callers get the result of copyTaskModel, not the stored model itself.
    return task != null ? task.getModel().copyTaskModel() : null;
  }

  /**
   * Returns a list of task IDs which belong to the current user.
   *
   * @return list of task IDs
   */
  @Nonnull
  public List<GUID> getUserTaskIDs()
  {
    // No owner filter is applied here; the list depends only on the current user ID.
    return TaskManager.getInstance().getUserTaskIDs( TaskPlannerUtils.getCurrentUserId() );
  }

  /**
   * Checks whether all registered task owner filters accept the given owner of a task.
   * 
   * @param taskOwnerAccountId the owner ID of the task
   * @return true if all filters accept the owner.
   */
  public static boolean checkIsValidTaskOwner( GUID taskOwnerAccountId )
  {
    // allMatch on an empty stream is true, so with no TaskOwnerFilter registered every owner is
    // accepted. The owner ID goes to each filter as is, even if null.
    return ServerPluginManager.getInstance().get( TaskOwnerFilter.class ).stream()
                              .allMatch( f -> f.checkIsValidTaskOwner( taskOwnerAccountId ) );
  }

  /**
   * Returns a list of task IDs of all tasks.
   *
   * @return all tasks or empty list
   */
  @Nonnull
  public List<GUID> getAllTaskIDs()
  {
    // Unlike listAllTasks, these IDs are not reduced by the task owner filters.
    TaskPlannerUtils.checkAllTasksAccess();
    return TaskManager.getInstance().getAllTaskIDs();
  }

  /**
   * Starts the task.
   * 
   * @param taskID ID of the task.
   * @return The future that executes the task or null if the task does not exist or its owner is not accepted.
   *         Subsequent calls of this method may start the same task more than once, see also
   *         {@link #executeTask(TaskDefinition)}.
   */
  @Nullable
  public CompletableFuture<Void> executeTask( @Nonnull GUID taskID )
  {
    InternalTask task = TaskManager.getInstance().getTask( taskID );
    TaskPlannerUtils.checkTaskAccess( task );

    if( task != null && checkIsValidTaskOwner( task.getOwnerId() ) )
    {
      // The task is started with an empty map as the last argument.
      return TaskManager.getInstance().startTask( task, true, Collections.emptyMap() );
    }

    TaskPlannerServerPlugin.LOGGER.info( String.format( "Task %s does not exist and can not be started.", taskID ) );
    return null;
  }

  /**
   * Starts a task from the given definition on behalf of the current user.
   * 
   * @param definition Task definition.
   * @return The future that executes the task.
   */
  public CompletableFuture<Void> executeTask( @Nonnull TaskDefinition definition )
  {
    // No task owner filter applies here; the definition runs for the current user ID.
    return TaskManager.getInstance().executeTask( definition, TaskPlannerUtils.getCurrentUserId() );
  }

  /**
   * Adds a new Task owned by the current user.
   * 
   * @param task Model of the task.
   * @return the ID of the new Task.
   */
  @Nonnull
  public GUID addTask( @Nonnull TaskDefinition task )
  {
    return TaskManager.getInstance().addTask( task, TaskPlannerUtils.getCurrentUserId() );
  }

  /**
   * Modifies task information.
   * 
   * @param taskID ID of the task.
   * @param taskModel New task information to be updated.
   */
  public void updateTask( @Nonnull GUID taskID, @Nonnull TaskDefinition taskModel )
  {
    InternalTask task = TaskManager.getInstance().getTask( taskID );
    TaskPlannerUtils.checkTaskAccess( task );

    // An unknown ID is passed on to TaskManager. A known task with a rejected owner is skipped
    // silently, with no exception and no log entry. The methods below follow the same rule.
    if( task == null || checkIsValidTaskOwner( task.getOwnerId() ) )
    {
      TaskManager.getInstance().updateTask( taskID, taskModel );
    }
  }

  /**
   * Removes a task.
   * 
   * @param taskID The ID of the task to be removed.
   */
  public void removeTask( @Nonnull GUID taskID )
  {
    InternalTask task = TaskManager.getInstance().getTask( taskID );
    TaskPlannerUtils.checkTaskAccess( task );

    if( task == null || checkIsValidTaskOwner( task.getOwnerId() ) )
    {
      TaskManager.getInstance().removeTask( taskID );
    }
  }

  /**
   * Activates a task.
   * 
   * @param taskID ID of the task to be activate.
   */
  public void activateTask( @Nonnull GUID taskID )
  {
    InternalTask task = TaskManager.getInstance().getTask( taskID );
    TaskPlannerUtils.checkTaskAccess( task );

    if( task == null || checkIsValidTaskOwner( task.getOwnerId() ) )
    {
      TaskManager.getInstance().activateTask( taskID );
    }
  }

  /**
   * Deactivates a task.
   * 
   * @param taskID ID of the task to be deactivated.
   */
  public void deactivateTask( @Nonnull GUID taskID )
  {
    InternalTask task = TaskManager.getInstance().getTask( taskID );
    TaskPlannerUtils.checkTaskAccess( task );

    if( task == null || checkIsValidTaskOwner( task.getOwnerId() ) )
    {
      TaskManager.getInstance().deactivateTask( taskID );
    }
  }

  /**
   * Cancels all executions of the task referred by taskID.
   * 
   * @param taskID ID of the task to be canceled.
   * @param waitForCancelation true to wait for completing the cancellation.
   */
  public void cancelTask( @Nonnull GUID taskID, boolean waitForCancelation )
  {
    InternalTask task = TaskManager.getInstance().getTask( taskID );
    TaskPlannerUtils.checkTaskAccess( task );

    if( task == null || checkIsValidTaskOwner( task.getOwnerId() ) )
    {
      TaskManager.getInstance().cancelTask( taskID, waitForCancelation );
    }
  }

  /**
   * Cancels an execution of a task.
   * 
   * @param taskID ID of the task
   * @param executionID The execution ID in {@link TaskExecution} or null if the current execution has to be cancelled
   * @param waitForCancelation true to wait for completing the cancellation.
   */
  public void cancelTaskExecution( @Nonnull GUID taskID, @Nullable GUID executionID, boolean waitForCancelation )
  {
    InternalTask task = TaskManager.getInstance().getTask( taskID );
    TaskPlannerUtils.checkTaskAccess( task );

    if( task == null || checkIsValidTaskOwner( task.getOwnerId() ) )
    {
      // A null executionID is passed on unchanged; it stands for the current execution.
      TaskManager.getInstance().cancelTaskExecution( taskID, executionID, waitForCancelation );
    }
  }

  /**
   * List all Tasks of a user.
   * 
   * @return list of all Tasks registered by the current user.
   * @see TaskManager#listUserTasks(GUID)
   */
  public List<TaskShortDescription> listUserTasks()
  {
    // Like getUserTaskIDs, this list is not reduced by the task owner filters.
    return TaskManager.getInstance().listUserTasks( TaskPlannerUtils.getCurrentUserId() );
  }

  /**
   * List all Tasks.
   * 
   * @return list of all Tasks whose owner is accepted by all task owner filters.
   * @see TaskManager#listAllTasks()
   */
  public List<TaskShortDescription> listAllTasks()
  {
    TaskPlannerUtils.checkAllTasksAccess();
    List<TaskShortDescription> list = TaskManager.getInstance().listAllTasks();
    // removeIf changes the list returned by listAllTasks in place, so that list must be
    // modifiable.
    list.removeIf( v -> !checkIsValidTaskOwner( v.getOwnerId() ) );
    return list;
  }

  /**
   * Reload all Tasks instances from the source.
   * 
   * @see TaskManager#reloadAll()
   */
  public void reloadAll()
  {
    TaskManager.getInstance().reloadAll();
  }

}
