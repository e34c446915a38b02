package com.inet.taskplanner.server.internalapi;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.ui.TaskOwnerFilter;
import com.inet.taskplanner.server.internal.InternalTask;
import com.inet.taskplanner.server.internal.TaskAccessChecker;
import com.inet.taskplanner.server.internal.TaskManagerImpl;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of the task planner API exposed to users. The main purpose of this implementation is to perform additional security checks
 * for user BEFORE accessing the backend.
 */
@InternalApi
public class TaskPlannerForUsers {

    private static TaskPlannerForUsers instance;

    /**
     * @return an instance to the {@link TaskPlannerForUsers} object. The internal logic is synchronized.
     */
    public static synchronized TaskPlannerForUsers getInstance() {
        // Lazy creation inside the synchronized getter gives all callers the same single instance.
        if (instance == null) {
            instance = new TaskPlannerForUsers();
        }
        return instance;
    }

    /**
     * Get the execution information about the task with the given id. Returns null if the current user may not access the task.
     * Additionally, perform a security check for the current user.
     * 
     * @param taskId - the task id of the task
     * @return - the execution information about a belonging task.
     */
    @Nullable
    public TaskExecution getTaskExecution(final @Nonnull GUID taskId) {
        // Owner filters only run for a task that exists. For an unknown id the backend call below
        // still happens.
        InternalTask internalTask = TaskManagerImpl.getInstance().getTask(taskId);
        TaskAccessChecker.checkTaskAccess(internalTask); // Check for administrator permissions or userOwnsTask
        if (internalTask == null || checkIsValidTaskOwner(internalTask.getOwnerId())) {
            return TaskManagerImpl.getInstance().getTaskExecution(taskId);
        }
        return null;
    }

    /**
     * Get a copy of the model that defines the task described by the task description. Additionally, perform a security check for the current user.
     * 
     * @param taskId - the task id of the task to get the model for
     * @return the task model of this task
     */
    @Nullable
    public TaskDefinition getTaskDefinition(final @Nonnull GUID taskId) {
        InternalTask internalTask = TaskManagerImpl.getInstance().getTask(taskId);
        TaskAccessChecker.checkTaskAccess(internalTask); // Check for administrator permissions or userOwnsTask
        // Both a missing task and an owner rejected by a filter give null, so callers cannot tell
        // them apart.
        if (internalTask == null || !checkIsValidTaskOwner(internalTask.getOwnerId())) {
            return null;
        }
        return internalTask != null ? internalTask.getModel().copyTaskModel() : null;
    }

    /**
     * Get the UUIDs of the tasks, which are configured by the current user.
     *
     * @return the UUIDs of the tasks of the current user.
     */
    @Nonnull
    public List<GUID> getUserTaskIDs() {
        // No owner filter is applied here; the result is scoped by TaskAccessChecker.currentUserId() alone.
        return TaskManagerImpl.getInstance().getUserTaskIDs(TaskAccessChecker.currentUserId());
    }

    /**
     * Checks if all registered {@link TaskOwnerFilter}s accept the task owner with the given ID.
     * 
     * @param taskOwnerAccountId - the task Owner which will be checked for.
     * @return true if the current user has permission to access the task.
     */
    public static boolean checkIsValidTaskOwner(GUID taskOwnerAccountId) {
        // allMatch on an empty stream is true, so with no TaskOwnerFilter registered every owner
        // is accepted. Every registered filter must accept; one rejection denies access.
        return ServerPluginManager.getInstance().get(TaskOwnerFilter.class).stream().allMatch(filter -> filter.checkIsValidTaskOwner(taskOwnerAccountId));
    }

    /**
     * @return the UUIDs of the tasks, which are configured in the system.
     */
    @Nonnull
    public List<GUID> getAllTaskIDs() {
        // TaskAccessChecker.checkAdminAccess() is called before any task ids are read from the backend.
        TaskAccessChecker.checkAdminAccess();
        return TaskManagerImpl.getInstance().getAllTaskIDs();
    }

    /**
     * Starts the task with the provided stable {@link GUID} right now (ignore the triggers). If the task does not exist the message
     * is written to the log and execution is not started.
     * <p>
     * Additionally, perform a security check for the current user.
     * 
     * @param taskId the stable UUID of the task to execute.
     * @return the CompletionStage or null if there is no task
     */

    @Nullable
    public CompletableFuture<Void> executeTask(final @Nonnull GUID taskId) {
        InternalTask internalTask = TaskManagerImpl.getInstance().getTask(taskId);
        TaskAccessChecker.checkTaskAccess(internalTask); // Check for administrator permissions or userOwnsTask
        // Unlike the other operations, execution needs the task to exist and also to pass the
        // owner filters. Otherwise nothing is started and null is returned.
        if (internalTask != null && checkIsValidTaskOwner(internalTask.getOwnerId())) {
            return TaskManagerImpl.getInstance().execute(internalTask, true, Collections.emptyMap());
        } else {
            TaskPlannerServerPlugin.LOGGER.info(String.format("Task %s does not exist and can not be started.", taskId));
        }
        return null;
    }

    /**
     * Start the execution of a task without register it in the system.
     *
     * @param tempTaskDefinition - the task as task definition
     * @return CompletionStage on which you can listen to the end of the execution
     */
    public CompletableFuture<Void> executeTask(final @Nonnull TaskDefinition tempTaskDefinition) {
        // The temporary definition is never registered, so no owner filter or task lookup applies.
        return TaskManagerImpl.getInstance().executeTask(tempTaskDefinition, TaskAccessChecker.currentUserId());
    }

    /**
     * Add a task to the task planner for the current user.
     * 
     * @param taskModel the task model to be added
     * @return the task id generated internally.
     */
    @Nonnull
    public GUID addTask(final @Nonnull TaskDefinition taskModel) {
        // The new task is added without an owner filter check; the owner passed is TaskAccessChecker.currentUserId().
        return TaskManagerImpl.getInstance().addTask(taskModel, TaskAccessChecker.currentUserId());
    }

    /**
     * Updates an existing task. Additionally, perform a security check for the current user.
     * 
     * @param taskId - the task id to update
     * @param taskModel - the TaskModel of the task to be updated
     */
    public void updateTask(final @Nonnull GUID taskId, final @Nonnull TaskDefinition taskModel) {
        InternalTask internalTask = TaskManagerImpl.getInstance().getTask(taskId);
        TaskAccessChecker.checkTaskAccess(internalTask); // Check for administrator permissions or userOwnsTask
        // Update, remove, activate, deactivate and cancel all share this pattern. They skip the
        // backend call only when an existing task's owner is rejected by a filter.
        if (internalTask == null || checkIsValidTaskOwner(internalTask.getOwnerId())) {
            TaskManagerImpl.getInstance().updateTask(taskId, taskModel);
        }
    }

    /**
     * Remove the task including its triggers. Additionally, perform a security check for the current user.
     * 
     * @param taskID id of the task to remove.
     */
    public void removeTask(final @Nonnull GUID taskID) {
        InternalTask internalTask = TaskManagerImpl.getInstance().getTask(taskID);
        TaskAccessChecker.checkTaskAccess(internalTask); // Check for administrator permissions or userOwnsTask
        if (internalTask == null || checkIsValidTaskOwner(internalTask.getOwnerId())) {
            TaskManagerImpl.getInstance().removeTask(taskID);
        }
    }

    /**
     * Activates the task with the given id. Additionally, perform a security check for the current user.
     * 
     * @param taskId Id of the task to enable.
     */
    public void activateTask(final @Nonnull GUID taskId) {
        InternalTask internalTask = TaskManagerImpl.getInstance().getTask(taskId);
        TaskAccessChecker.checkTaskAccess(internalTask); // Check for administrator permissions or userOwnsTask
        if (internalTask == null || checkIsValidTaskOwner(internalTask.getOwnerId())) {
            TaskManagerImpl.getInstance().activateTask(taskId);
        }
    }

    /**
     * Same as {@link #activateTask(GUID)} but for deactivating a task. Additionally, perform a security check for the current user.
     * 
     * @param taskId id of the task to disable.
     * @see #activateTask(GUID)
     */
    public void deactivateTask(final @Nonnull GUID taskId) {
        InternalTask internalTask = TaskManagerImpl.getInstance().getTask(taskId);
        TaskAccessChecker.checkTaskAccess(internalTask); // Check for administrator permissions or userOwnsTask
        if (internalTask == null || checkIsValidTaskOwner(internalTask.getOwnerId())) {
            TaskManagerImpl.getInstance().deactivateTask(taskId);
        }
    }

    /**
     * Cancels the execution of task with task id. Additionally, perform a security check for the current user.
     * 
     * @param taskID id of the task to cancel
     * @param waitForCancelation whether to wait for the cancelation
     */
    public void cancelTask(final @Nonnull GUID taskID, final boolean waitForCancelation) {
        InternalTask internalTask = TaskManagerImpl.getInstance().getTask(taskID);
        TaskAccessChecker.checkTaskAccess(internalTask); // Check for administrator permissions or userOwnsTask
        if (internalTask == null || checkIsValidTaskOwner(internalTask.getOwnerId())) {
            TaskManagerImpl.getInstance().cancelTask(taskID, waitForCancelation);
        }
    }

    /**
     * Cancels a running execution of a task.
     * <p>
     * Additionally, perform a security check for the current user.
     * 
     * @param taskID id of the task to cancel
     * @param executionID id of the execution to cancel
     * @param waitForCancelation whether to wait for the cancelation
     */
    public void cancelTaskExecution(final @Nonnull GUID taskID, final @Nullable GUID executionID, final boolean waitForCancelation) {
        InternalTask internalTask = TaskManagerImpl.getInstance().getTask(taskID);
        TaskAccessChecker.checkTaskAccess(internalTask); // Check for administrator permissions or userOwnsTask
        if (internalTask == null || checkIsValidTaskOwner(internalTask.getOwnerId())) {
            TaskManagerImpl.getInstance().cancelTaskExecution(taskID, executionID, waitForCancelation);
        }
    }

    /**
     * Returns a list of {@link TaskShortDescription}s for the tasks of the current user.
     * 
     * @return list of short descriptions of the tasks of the current user.
     */
    public List<TaskShortDescription> listUserTasks() {
        return TaskManagerImpl.getInstance().getUserTaskDescriptions(TaskAccessChecker.currentUserId());
    }

    /**
     * To list the all tasks for administrative purposes.
     * <p>
     * For a list of all tasks for the current user call {@link #listUserTasks()}.
     * 
     * @return a TaskList as described above
     */
    public List<TaskShortDescription> listAllTasks() {
        TaskAccessChecker.checkAdminAccess();
        List<TaskShortDescription> taskList = TaskManagerImpl.getInstance().listAllTasks();
        //filter the tasks and return only tasks you are allowed to be told of.
        taskList.removeIf(taskshort -> !TaskPlannerForUsers.checkIsValidTaskOwner(taskshort.getOwnerId()));
        return taskList;
    }

    /**
     * Reload all tasks.
     */
    public void reloadAll() {
        TaskManagerImpl.getInstance().reloadAll();
    }

}
