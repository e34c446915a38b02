package com.inet.taskplanner.server.api;

import com.inet.annotations.PublicApi;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.event.TaskEventListener;
import com.inet.taskplanner.server.internal.InternalTask;
import com.inet.taskplanner.server.internal.TaskManagerImpl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides all public task management functions to run tasks as a client or server task.
 */
@PublicApi
public class TaskPlanner
{

    /**
     * Default permission to access the task planner
     */
    public static final Permission PERMISSION_TASKPLANNER;

    /**
     * The category must exist before permissions are added to it. Static initializers run in
     * textual order, so this block runs before PERMISSION_TASKPLANNER_ADMIN is created.
     */
    static
    {
        Permission.createCategory( "taskplanner", 3000, TaskPlannerServerPlugin.class );
        PERMISSION_TASKPLANNER = SystemPermissionManager.add( "taskplanner", "taskplanner", null, 6700, true,
                                                              TaskPlannerServerPlugin.class );
    }

    /**
     * Group to modify system tasks and user tasks of any user
     */
    public static final Permission PERMISSION_TASKPLANNER_ADMIN = SystemPermissionManager.add( "taskplanner.admin",
                                                                                              "taskplanner",
                                                                                              "taskplanner", 6750,
                                                                                              true,
                                                                                              TaskPlannerServerPlugin.class );

    /**
     * The instance is created lazily and is only read or written inside the synchronized
     * getInstance().
     */
    private static TaskPlanner instance;

    private TaskPlanner()
    {
        // not to be instantiated
    }

    /**
     * Gets or creates the singleton of the task planner.
     *
     * @return the instance of the singleton.
     */
    public synchronized static TaskPlanner getInstance()
    {
        // The check and the creation both run under the class lock, so at most one instance is
        // ever created.
        if( instance == null )
        {
            instance = new TaskPlanner();
        }
        return instance;
    }

    /**
     * Registers a new event listener on this task planner. This listener will be called when this task executes queued
     * handling jobs or handles task events.
     *
     * @param listener (must not be {@code null}) the listener to register on this task planner.
     */
    public void registerEventListener( @Nonnull TaskEventListener listener )
    {
        // This class holds no task state. Every operation delegates to the TaskManagerImpl
        // singleton.
        TaskManagerImpl.getInstance().registerEventListener( listener );
    }

    /**
     * Removes the previously registered listener from this task planner.
     *
     * @param listener (must not be {@code null}) the listener to unregister from this task planner.
     */
    public void unregisterEventListener( @Nonnull TaskEventListener listener )
    {
        // An IllegalStateException from the manager is logged at debug level only and never
        // reaches the caller.
        try
        {
            TaskManagerImpl.getInstance().unregisterEventListener( listener );
        }
        catch( IllegalStateException e )
        {
            TaskPlannerServerPlugin.LOGGER.debug( e );
        }

    }

    /**
     * Gets the task execution for the task with the provided ID.
     *
     * @param taskId the task ID of the desired task execution.
     * @return the task execution for the provided task ID or {@code null} if no such task exists.
     */
    public @Nullable TaskExecution getTaskExecution( @Nonnull GUID taskId )
    {
        return TaskManagerImpl.getInstance().getTaskExecution( taskId );
    }

    /**
     * Gets the task definition with the provided task ID.
     *
     * @param taskId the task ID of the desired task definition.
     * @return a copy of the task definition for the provided task ID or {@code null} if no such task exists.
     */
    public @Nullable TaskDefinition getTaskDefinition( @Nonnull GUID taskId )
    {
        // A copy is returned, so changes to it do not affect the managed task until it is passed
        // to updateTask.
        InternalTask internalTask = TaskManagerImpl.getInstance().getTask( taskId );
        return internalTask != null ? internalTask.getModel().copyTaskModel() : null;
    }

    /**
     * Gets all task IDs for a user, which can be passed to other task management functions.
     *
     * @param userId the user-GUID for the query.
     * @return the current task IDs.
     */
    public @Nonnull List<GUID> getUserTaskIDs( GUID userId )
    {
        return TaskManagerImpl.getInstance().getUserTaskIDs( userId );
    }

    /**
     * Gets all task IDs, which can be passed to other task management functions.
     *
     * @return the current task IDs.
     */
    public @Nonnull List<GUID> getAllTaskIDs()
    {
        return TaskManagerImpl.getInstance().getAllTaskIDs();
    }

    /**
     * Executes the task with the provided ID.
     *
     * @param taskId the task ID of the task to execute.
     * @return the new CompletableFuture that should be used to cancel the task
     */
    public @Nullable CompletableFuture<Void> executeTask( @Nonnull GUID taskId )
    {
        // An empty, immutable map is passed, meaning no placeholder values.
        return executeTask( taskId, Collections.emptyMap() );
    }

    /**
     * Executes the task with the provided ID and placeholders.
     *
     * @param taskId the task ID of the task to execute.
     * @param placeholders placeholder values of task.
     * @return the new CompletableFuture that should be used to cancel the task
     */
    public @Nullable CompletableFuture<Void> executeTask( @Nonnull GUID taskId,
                                                          @Nullable Map<String, String> placeholders )
    {
        // An unknown task id yields null rather than an exception.
        InternalTask task = TaskManagerImpl.getInstance().getTask( taskId );
        if( task != null )
        {
            return TaskManagerImpl.getInstance().execute( task, true, placeholders );
        }
        return null;
    }

    /**
     * Executes given task as user provided. The task is not added as managed task.
     *
     * @param taskModel the task model (must not be {@code null})
     * @param userId the user-GUID of the user that should execute this task (never {@code null})
     * @return the new CompletableFuture that should be used to cancel the task
     */
    public CompletableFuture<Void> executeTask( @Nonnull TaskDefinition taskModel, @Nonnull GUID userId )
    {
        // The task is run without being registered, so it gets no task id and getTaskDefinition
        // cannot find it.
        return TaskManagerImpl.getInstance().executeTask( taskModel, userId );
    }

    /**
     * Stores the given task as new managed task.
     *
     * @param taskModel the task model (must not be {@code null})
     * @param userId the user-GUID of the user as owner of this task (never {@code null})
     * @return the task id for further access
     */
    public @Nonnull GUID addTask( @Nonnull TaskDefinition taskModel, @Nonnull GUID userId )
    {
        return TaskManagerImpl.getInstance().addTask( taskModel, userId );
    }

    /**
     * Updates an existing task by new model.
     *
     * @param taskId the task ID of the existing task.
     * @param newTaskModel the new model (must not be {@code null})
     */
    public void updateTask( @Nonnull GUID taskId, @Nonnull TaskDefinition newTaskModel )
    {
        TaskManagerImpl.getInstance().updateTask( taskId, newTaskModel );
    }

    /**
     * Removes an existing task.
     *
     * @param taskId the task ID of the existing task.
     */
    public void removeTask( @Nonnull GUID taskId )
    {
        TaskManagerImpl.getInstance().removeTask( taskId );
    }

    /**
     * Activates an existing task and persist changes, which will instantaneously affect scheduled tasks.
     *
     * @param taskId the task ID of the existing task.
     */
    public void activateTask( @Nonnull GUID taskId )
    {
        TaskManagerImpl.getInstance().activateTask( taskId );
    }

    /**
     * Deactivates an existing task and persist changes, which will instantaneously affect scheduled tasks.
     *
     * @param taskId the task ID of the existing task.
     */
    public void deactivateTask( @Nonnull GUID taskId )
    {
        TaskManagerImpl.getInstance().deactivateTask( taskId );
    }

    /**
     * Cancels a running task. A running task can be stopped with this method. If {@code waitForCancellation} is set to
     * {@code true} a JobInstance can throw an CancellationException. If {@code waitForCancellation} is set to
     * {@code false} only the execution task will terminated an the tasks may continue execution even all handling
     * actions are finished.
     *
     * @param taskId the task ID of the existing task.
     * @param waitForCancellation {@code true} to wait for final termination, or {@code false} to spawn a task to
     *            terminate the execution.
     */
    public void cancelTask( @Nonnull GUID taskId, boolean waitForCancellation )
    {
        TaskManagerImpl.getInstance().cancelTask( taskId, waitForCancellation );
    }

    /**
     * Cancels a running task execution, identified by execution id. A running task can be stopped with this method. If
     * {@code waitForCancellation} is set to {@code true} a JobInstance can throw an CancellationException. If
     * {@code waitForCancellation} is set to {@code false} only the execution task will terminated an the tasks may
     * continue execution even all handling actions are finished.
     *
     * @param taskId the task ID of the existing task.
     * @param executionId the execution id of the running task
     * @param waitForCancellation {@code true} to wait for final termination, or {@code false} to spawn a task to
     *            terminate the execution.
     */
    public void cancelTaskExecution( @Nonnull GUID taskId, @Nullable GUID executionId, boolean waitForCancellation )
    {
        // executionId may be null and is passed to the manager unchanged.
        TaskManagerImpl.getInstance().cancelTaskExecution( taskId, executionId, waitForCancellation );
    }

}
