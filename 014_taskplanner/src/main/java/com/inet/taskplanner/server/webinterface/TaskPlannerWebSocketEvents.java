package com.inet.taskplanner.server.webinterface;

import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.lib.json.Json;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.event.TaskEvent;
import com.inet.taskplanner.server.api.event.TaskEvent.TaskEventType;
import com.inet.taskplanner.server.api.history.ExecutionHistory;
import com.inet.taskplanner.server.api.history.HistoryEntry;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.server.webinterface.data.TaskDescription;
import com.inet.taskplanner.server.webinterface.events.data.TaskChangedData;
import com.inet.taskplanner.server.webinterface.events.data.TaskProgressData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for web-socket based event handling
 */
public class TaskPlannerWebSocketEvents {

    /**
     * Helper structure for throttling the progress events of a task.
     */
    private static class ProgressThrottleState {
        private TaskProgressData data;
        private long lastSentMillis;
        private int heldBackCount;
    }

    /**
     * Every event from this instance, including flushed progress, is sent to this polling ID.
     */
    private String pollingID;

    /**
     * One entry per task id string, holding only the newest progress data for that task. Access it
     * only while holding its lock, since the event supplier and flushThrottledProgress both touch
     * it.
     */
    private HashMap<String, ProgressThrottleState> throttles = new HashMap<>();

    /**
     * @param pollingID the polling ID the events are sent to
     */
    public TaskPlannerWebSocketEvents(String pollingID) {
        this.pollingID = pollingID;
    }

    /**
     * Forwards the given task event to the web-socket client, if the current user may see it.
     * 
     * @param event the task event
     */
    public void onTaskEvent(TaskEvent event) {
        WebSocketEventHandler.getInstance().sendEvent(pollingID, () -> {
            // The checks run inside the supplier, so they use the account that is current when the
            // supplier runs.
            UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
            if (currentUser == null) {
                // user is not logged in
                return null;
            }
            if (!SystemPermissionChecker.hasAnyPermission(currentUser, new Permission[] { TaskPlanner.PERMISSION_TASKPLANNER })) {
                // he has no taskplanner permission
                return null;
            }
            boolean isAdmin = SystemPermissionChecker.hasAnyPermission(currentUser, new Permission[] { TaskPlanner.PERMISSION_TASKPLANNER_ADMIN });
            Map<String, String> viewOptions = new HashMap<>();
            String viewOptionsUF = (String)currentUser.getValue(TaskPlannerServerPlugin.USERFIELD_TASKPLANNERVIEWOPTIONS);
            if (viewOptionsUF != null) {
                //noinspection unchecked
                viewOptions = new Json().fromJson(viewOptionsUF, HashMap.class);
            }
            Object displayAllUserObject = viewOptions.get("filtering_displayAllUser");
            if (displayAllUserObject == null) {
                // With no stored option, "show all users" defaults to the admin flag and is
                // written back into the local map.
                displayAllUserObject = Boolean.valueOf(isAdmin).toString();
                viewOptions.put("filtering_displayAllUser", (String)displayAllUserObject);
            }

            boolean displayAllUsers = isAdmin;
            // A non-string value leaves displayAllUsers equal to isAdmin.
            if (displayAllUserObject instanceof String) {
                boolean allUser = Boolean.parseBoolean((String)displayAllUserObject);
                // A stored "true" has no effect for non-admins; they never see all users.
                displayAllUsers = allUser && isAdmin;
            }
            // get the execution unless the task was removed
            TaskExecution taskExecution = null;
            boolean taskRemovedEvent = TaskEventType.REMOVED.equals(event.getType());
            if (!taskRemovedEvent) {
                try {
                    taskExecution = TaskPlannerForUsers.getInstance().getTaskExecution(event.getTaskID());
                    if (taskExecution != null) {
                        // Tasks of the privileged account pass this check; system tasks are
                        // filtered further down.
                        if (!displayAllUsers && !currentUser.getID().equals(taskExecution.getOwnerId())
                                && !UserManager.PRIVILEGED_ACCOUNT_ID.equals(taskExecution.getOwnerId())) {
                            // the task belongs to a different user and we do not want to see others tasks
                            return null;
                        }
                    }
                } catch (AccessDeniedException ade) {
                    // the backend rejects access - continue without execution
                }
            }

            // only forward progress of the latest execution
            if (event.getType() == TaskEventType.PROGRESS) {
                HistoryEntry lastExecution = null;
                // Stays -1 when there is no execution history.
                int totalSeries = -1;
                if (taskExecution != null) {
                    ExecutionHistory executionHistory = taskExecution.getExecutionHistory();
                    if (executionHistory != null) {
                        var lastExecutions = executionHistory.getLastExecutions();
                        if (lastExecutions != null && !lastExecutions.isEmpty()) {
                            // The last list element is treated as the most recent execution.
                            lastExecution = lastExecutions.get(lastExecutions.size() - 1);
                            totalSeries = lastExecution.getExecutedSeriesCount();
                        }
                    }
                    // With no history, progress is forwarded; otherwise only progress of the
                    // latest execution is.
                    if (lastExecution == null || lastExecution.getExecutionId().equals(event.getExecutionID())) {
                        TaskProgressData data = new TaskProgressData(taskExecution.getTaskID().toString(), event.getProgress(), totalSeries);
                        synchronized (throttles) {
                            long now = System.currentTimeMillis();
                            ProgressThrottleState throttle = new ProgressThrottleState();
                            throttle.data = data;
                            // put replaces any earlier entry, so only the newest progress per task
                            // is kept for a later flush.
                            ProgressThrottleState oldThrottle = throttles.put(taskExecution.getTaskID().toString(), throttle);
                            // Example: progress is sent at t=0. Progress at t=300 is held with
                            // lastSentMillis 0. A flush after t=1000 sends it.
                            if (oldThrottle != null && now - oldThrottle.lastSentMillis <= 1000 && oldThrottle.heldBackCount <= 50) {
                                // last event is younger than 1 second - keep the data for a later flush
                                throttle.lastSentMillis = oldThrottle.lastSentMillis;
                                throttle.heldBackCount = oldThrottle.heldBackCount + 1;
                            } else {
                                throttle.lastSentMillis = now;
                                // The first progress for a task, or one arriving more than 1000 ms
                                // after the last send, goes out at once.
                                return new WebSocketEventData("taskplanner.taskprogress", data);
                            }
                        }
                    }
                }
            }

            if (event.getType() == TaskEventType.EXECUTION_ENDED) {
                HistoryEntry lastExecution = null;
                if (taskExecution != null) {
                    List<HistoryEntry> lastExecutions = taskExecution.getExecutionHistory().getLastExecutions();
                    if (lastExecutions != null && !lastExecutions.isEmpty()) {
                        lastExecution = lastExecutions.get(lastExecutions.size() - 1);
                    }
                }
                if (lastExecution == null || lastExecution.getExecutionId().equals(event.getExecutionID())) {
                    // Once the latest execution has ended, its entry is dropped so flushes stop
                    // sending its progress.
                    synchronized (throttles) {
                        throttles.remove(event.getTaskID().toString());
                    }
                }
            }

            TaskDescription description = null;
            if (taskExecution != null) {
                TaskDefinition definition = TaskPlannerForUsers.getInstance().getTaskDefinition(taskExecution.getTaskID());
                if (definition != null) {
                    description = TaskDescriptions.toTaskDescription(taskExecution, definition, true);
                }
            }
            if (description == null && taskRemovedEvent) {
                // A removed task has no definition left, so the client gets a description carrying
                // only the id.
                description = new TaskDescription(event.getTaskID().toString(), null, null);
            }
            // Hidden system tasks are sent as a removal, so the client drops any copy it already
            // shows.
            if (description != null && description.isSystemTask() && !displayAllUsers) {
                // this is a system task and the user should not see them - send a remove event to the client
                return createTaskChangedEvent(event.getTaskID().toString());
            }

            if (description != null) {
                TaskChangedData eventObject = new TaskChangedData(description, taskRemovedEvent);
                return new WebSocketEventData("taskplanner.taskchanged", eventObject);
            }
            return null;
        });
    }

    /**
     * Processes any progress entries in the back log that might no longer be suppressed be the progress throttling mechanism.
     */
    void flushThrottledProgress() {
        synchronized (throttles) {
            // update mechanism for progress - backlog throttling might have suppressed updates
            long now = System.currentTimeMillis();
            for (Map.Entry<String, ProgressThrottleState> throttle : throttles.entrySet()) {
                ProgressThrottleState throttleState = throttle.getValue();
                // Holds the same limits as onTaskEvent: more than 1000 ms since the last send, or
                // more than 50 held updates.
                if (now - throttleState.lastSentMillis > 1000 || throttleState.heldBackCount > 50) {
                    throttleState.lastSentMillis = now;
                    throttleState.heldBackCount = 0;
                    // The supplier reads throttleState.data when it runs, so it sends whatever
                    // progress is stored by then.
                    WebSocketEventHandler.getInstance().sendEvent(pollingID, () -> new WebSocketEventData("taskplanner.taskprogress", throttleState.data));
                }
            }
        }
    }

    /**
     * Create a message to the client, to remove the task with the given taskID
     * 
     * @param taskID The task that should be removed from client
     * @return The message as web-socket event
     */
    private WebSocketEventData createTaskChangedEvent(String taskID) {
        TaskDescription description = new TaskDescription(taskID, null, null);
        // true marks the task as removed for the client.
        var eventObject = new TaskChangedData(description, true);
        return new WebSocketEventData("taskplanner.taskchanged", eventObject);
    }

}
