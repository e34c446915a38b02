/*
 * Starts a chosen follow-up task once a job has finished, and can hand placeholder values on to
 * it. The constructor reads the target task id, the pass-on flag and a key prefix from the action
 * definition. handle then parses the id and checks that both the execution and the definition of
 * the target exist. It also checks that the current user, when known, owns the target, and merges
 * the text results of all containers into one [jobresult] value. Finally it starts the task
 * through executeNextTask, passing a context map that stays empty unless pass-on is enabled.
 */
package com.inet.taskplanner.server.api.action.nexttask;

import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.PlaceholderResolver;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.result.TextResult;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The NextTask Result Action starts another task of the same owner.
 */
public class NextTaskAction extends ResultAction {

    /**
     * Placeholders supplied by the caller, which may be null; they are copied into the next task's
     * context, with the prefix added, only when passOnPlaceholders is set.
     */
    private Map<String, String> placeholderValues;
    private String taskId;
    private boolean passOnPlaceholders;
    private String placeholderPrefix;

    public NextTaskAction(ResultActionDefinition definition, Map<String, String> placeholderValues) {
        this.taskId = definition.getProperty("nexttaskid");
        // Only the exact string "true" turns pass-on on; a missing property or any other value
        // leaves it off.
        this.passOnPlaceholders = "true".equals(definition.getProperty("passonplaceholders"));
        this.placeholderPrefix = definition.getProperty("passonplaceholders.prefix");
        // With no configured prefix, keys pass through unchanged, so "date" stays "date" rather
        // than becoming "nulldate".
        if (this.placeholderPrefix == null) {
            this.placeholderPrefix = "";
        }
        this.placeholderValues = placeholderValues;
    }

    @Override
    protected void handle(List<JobResultContainer> results) throws TaskExecutionException {
        setProgress(0);

        GUID taskGUID = GUID.valueOf(taskId);

        // A null GUID from parsing the stored id is reported as a missing task; the check does not
        // distinguish between an empty id and an unknown one.
        if (taskGUID == null) {
            throw new TaskExecutionException(TaskPlannerCodes.TaskDoesNotExist, null);
        } else {
            TaskExecution execution = TaskPlanner.getInstance().getTaskExecution(taskGUID);
            TaskDefinition definition = TaskPlanner.getInstance().getTaskDefinition(taskGUID);
            if (execution != null && definition != null) {
                // Check if the running user is the owner
                GUID currentUser = UserManager.getInstance().getCurrentUserAccountID();
                GUID ownerID = execution.getOwnerId();
                // The owner check is skipped when either id is unknown; otherwise the ids are
                // compared by their string forms and a mismatch raises AccessDeniedException with
                // the task name.
                if (currentUser != null && ownerID != null && !currentUser.toString().equals(ownerID.toString())) {
                    throw new AccessDeniedException(TaskPlannerCodes.NotTaskOwner, new Object[] { definition.getName() });
                }

                String result = "[jobresult]";
                // The template holds nothing but the placeholder, so resolving yields only the
                // collected job result text, with each container's meta data added to the same
                // resolver.
                PlaceholderResolver jobResultPlaceholderResolver = new PlaceholderResolver(result);
                for (int i = 0; i < results.size(); i++) {
                    JobResultContainer container = results.get(i);
                    Map<String, String> metaMap = container.getMetaProperties();
                    if (metaMap == null) {
                        metaMap = new HashMap<>();
                    } else {
                        metaMap = new HashMap<>(metaMap);
                    }
                    List<TextResult> jobResults = container.getResults(ResultFlavor.TEXT);
                    // Each text result overwrites the one before, so only the last text of a
                    // container remains under "jobresult".
                    for (TextResult textResult : jobResults) {
                        try {
                            metaMap.put("jobresult", textResult.getText());
                        } catch (IOException e) {
                            throw new TaskExecutionException(e);
                        }
                    }
                    // A container with no text results keeps any non-null "jobresult" that its
                    // meta properties already held.
                    if (metaMap.get("jobresult") == null) {
                        // Make sure to override any existing [jobresult]
                        metaMap.put("jobresult", "");
                    }
                    jobResultPlaceholderResolver.addMetaData(metaMap);
                }
                String resolved = jobResultPlaceholderResolver.resolve();

                Map<String, String> jobContext = new HashMap<>();
                if (passOnPlaceholders) {
                    if (placeholderValues != null) {
                        // With the prefix "prev.", a caller key "date" is stored as "prev.date".
                        placeholderValues.forEach((key, value) -> jobContext.put(placeholderPrefix + key, value));
                    }

                    // Container meta properties are added after the caller's placeholders, so on
                    // the same prefixed key the container value wins, and a later container wins
                    // over an earlier one.
                    results.forEach(container -> {
                        Map<String, String> metaProperties = container.getMetaProperties();
                        if (metaProperties != null) {
                            metaProperties.forEach((key, value) -> jobContext.put(placeholderPrefix + key, value));
                        }
                    });

                    // The merged job result is written last, replacing any prefixed "jobresult"
                    // taken from the maps above; it is omitted when there were no containers.
                    if (results.size() > 0) {
                        jobContext.put(placeholderPrefix + "jobresult", resolved);
                    }
                }

                // A null future is treated as the task having vanished; handle does not wait on
                // the returned future.
                CompletableFuture<Void> executionState = executeNextTask(taskGUID, jobContext);

                if (executionState == null) {
                    throw new TaskExecutionException(TaskPlannerCodes.TaskDoesNotExist, null);
                }
            } else {
                throw new TaskExecutionException(TaskPlannerCodes.TaskDoesNotExist, null);
            }

            setProgress(100);
        }
    }

    /**
     * Kept separate so that subclasses can replace how the task is launched.
     */
    protected CompletableFuture<Void> executeNextTask(GUID taskGUID, Map<String, String> jobContext) {
        return TaskPlanner.getInstance().executeTask(taskGUID, jobContext);
    }

}
