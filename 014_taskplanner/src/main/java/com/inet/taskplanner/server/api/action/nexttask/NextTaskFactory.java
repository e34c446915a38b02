/*
 * Describes the "result.nexttask" extension: its configuration form, its validation, its summary,
 * and the creation of NextTaskAction instances. getInformation offers a select list of the owner's
 * other tasks, or a label when there are none or access is denied. It also adds a pass-on checkbox
 * and a prefix field that is shown only while the checkbox is true. validate requires a chosen
 * task that exists and an owner with more than one task, then calls checkForLoop. That method
 * rejects a task that chains to itself, or where TaskReachability reports a path across the
 * owner's task ids. getSummary shows the chosen task's name, or a fallback text, together with a
 * note about pass-on.
 */
package com.inet.taskplanner.server.api.action.nexttask;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.common.TaskReachability;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for the NextTask Result Action
 */
public class NextTaskFactory extends ResultActionFactory<NextTaskAction> {

    public NextTaskFactory() {
        super("result.nexttask");
    }

    @Override
    public List<ResultFlavor> getSupportedFlavors(ResultActionDefinition resultActionDefinition) {
        // Only ResultFlavor.NONE is returned, as a fixed-size list.
        return Arrays.asList(ResultFlavor.NONE);
    }

    @Override
    public ResultActionInfo getInformation(GUID taskID) {
        String title = TaskPlannerServerPlugin.MSG.getMsg("result.nexttask.name");
        String description = TaskPlannerServerPlugin.MSG.getMsg("result.nexttask.description");
        URL iconUrl = this.getClass().getResource("/com/inet/taskplanner/server/api/action/nexttask/nexttask.png"); //$NON-NLS-1$
        String id = "taskplanner.action.nexttask";
        // The list is left raw because it holds label, select, checkbox and text fields together.
        List fields = new ArrayList<>();
        List<LocalizedKey> otherTasks = new ArrayList<>();

        TaskExecution execution = null;
        try {
            // A null task id, for example an unsaved task, leaves the execution null, so the form
            // falls back to the "no tasks" label.
            execution = taskID != null ? TaskPlannerForUsers.getInstance().getTaskExecution(taskID) : null;
        } catch (AccessDeniedException e) {
            // When access is denied, the form holds only this label with the exception message,
            // and the info is built without the pass-on fields or the meta data list.
            LabelField label = new LabelField("nexttaskid.nonedefined", TaskPlannerServerPlugin.MSG.getMsg("result.nexttask.select"),
                    e.getMessage());
            fields.add(label);
            return new ResultActionInfo(getExtensionName(), title, description, iconUrl, id, fields);
        }
        if (execution != null) {
            GUID currentUser = execution.getOwnerId();
            // The choices are the owner's task ids minus the task itself; each definition is used
            // without a null check.
            List<GUID> taskIds = TaskPlanner.getInstance().getUserTaskIDs(currentUser);
            for (GUID guid : taskIds) {
                if (!guid.equals(taskID)) {
                    TaskDefinition definition = TaskPlanner.getInstance().getTaskDefinition(guid);
                    otherTasks.add(new LocalizedKey(guid.toString(), definition.getName()));
                }
            }
        }

        if (!otherTasks.isEmpty()) {
            SelectField select = new SelectField("nexttaskid", TaskPlannerServerPlugin.MSG.getMsg("result.nexttask.select"), otherTasks);
            // The first other task is preselected, so a saved form always has a nexttaskid while
            // choices exist.
            select.setValue(otherTasks.get(0).getKey());
            fields.add(select);
        } else {
            LabelField nonedefined = new LabelField("nexttaskid.nonedefined", TaskPlannerServerPlugin.MSG.getMsg("result.nexttask.select"),
                    TaskPlannerServerPlugin.MSG.getMsg("result.nexttask.notasks"));
            fields.add(nonedefined);
        }

        BooleanField passOnPlaceholders = new BooleanField("passonplaceholders",
                TaskPlannerServerPlugin.MSG.getMsg("result.nexttask.passonplaceholders"));
        passOnPlaceholders.setValue("false");
        fields.add(passOnPlaceholders);
        TextField prefix = new TextField("passonplaceholders.prefix",
                TaskPlannerServerPlugin.MSG.getMsg("result.nexttask.passonplaceholders.prefix"));
        prefix.setPlaceholder(TaskPlannerServerPlugin.MSG.getMsg("result.nexttask.passonplaceholders.prefix.example"));
        prefix.setValue("");
        // The anonymous list subclass fills in its single condition, which shows the prefix field
        // only while the checkbox value equals "true".
        prefix.setConditions(new ArrayList<FieldCondition>()
        {
            {
                add(FieldCondition.visible(passOnPlaceholders, FieldCondition.OP.equals, "true"));
            }
        });
        fields.add(prefix);

        // Declares "jobresult" as the meta data this action offers to other configuration fields.
        List<String> metaData = new ArrayList<>();
        metaData.add("jobresult");

        return new ResultActionInfo(getExtensionName(), title, description, iconUrl, id, fields, metaData);
    }

    @Override
    protected void validate(ResultActionDefinition definition, GUID taskID) throws ValidationException {
        String value = definition.getProperty("nexttaskid");
        // The checks run in order: empty id, then unknown task, then too few tasks, then loop
        // detection; the first failure ends validation.
        if (value == null || value.isEmpty()) {
            throw new ValidationException(TaskPlannerServerPlugin.MSG.getMsg("result.nexttask.error.empty"));
        } else if (TaskPlanner.getInstance().getTaskDefinition(GUID.valueOf(value)) == null) {
            throw new ValidationException(TaskPlannerServerPlugin.MSG.getMsg("error.taskdoesnotexist"));
        } else {
            TaskExecution execution = taskID != null ? TaskPlannerForUsers.getInstance().getTaskExecution(taskID) : null;
            if (execution != null) {
                GUID currentUser = execution.getOwnerId();
                List<GUID> taskIds = TaskPlanner.getInstance().getUserTaskIDs(currentUser);
                // An owner with fewer than two tasks has no other task to chain to, so validation
                // fails.
                if (taskIds == null || taskIds.size() <= 1) {
                    throw new ValidationException(TaskPlannerServerPlugin.MSG.getMsg("result.nexttask.notasks"));
                }
            }

            // The loop check is also reached for unsaved tasks, where it returns at once.
            checkForLoop(taskID, GUID.valueOf(value));
        }
    }

    /**
     * Throws the loop error when the ids are equal, or when TaskReachability.isReachable returns
     * true for taskID and nextTaskID over the owner's available task ids, with definitions looked
     * up through TaskPlanner. When no ids are available, the reachability check is skipped.
     */
    void checkForLoop(@Nullable GUID taskID, @Nonnull GUID nextTaskID) throws ValidationException {
        // No reachability check is made for an unsaved task (null id); equal ids are a direct loop.
        if (taskID == null) {
            return;
        }
        if (taskID.equals(nextTaskID)) {
            throw new ValidationException(TaskPlannerServerPlugin.MSG.getMsg("result.nexttask.error.loop"));
        }
        List<GUID> taskIDs = getAvailableTaskIDs(taskID);
        if (taskIDs == null || taskIDs.isEmpty()) {
            return;
        }

        // The ids are copied into a set before being handed to the reachability check.
        Set<GUID> nextTaskIDs = new HashSet<>(taskIDs);
        if (TaskReachability.isReachable(taskID, nextTaskID, nextTaskIDs, TaskPlanner.getInstance()::getTaskDefinition)) {
            throw new ValidationException(TaskPlannerServerPlugin.MSG.getMsg("result.nexttask.error.loop"));
        }
    }

    /**
     * Return a list of all tasks the owner of this task is allowed to execute
     *
     * @param taskID the id of the task, can be null
     * @return the task ids or null if anything is missing
     */
    @Nullable List<GUID> getAvailableTaskIDs(@Nullable GUID taskID) {
        if (taskID == null) {
            return null;
        }
        try {
            TaskExecution currentExecution = TaskPlannerForUsers.getInstance().getTaskExecution(taskID);
            if (currentExecution == null) {
                return null;
            }
            GUID ownerID = currentExecution.getOwnerId();
            // When the task has no owner, every task id is taken as available.
            return ownerID == null ? TaskPlanner.getInstance().getAllTaskIDs() // a task without owner
                    : TaskPlanner.getInstance().getUserTaskIDs(ownerID);
        } catch (AccessDeniedException e) {
            // A denied lookup yields null, which makes checkForLoop skip the reachability test.
            return null;
        }
    }

    /**
     * Creates a new {@link NextTaskAction}.
     *
     * @param definition     of the result action
     * @param placeholderMap A Map of placeholders that shall be replaced by the calling action
     * @param taskID         the taskID this action will be called from
     * @return A new {@link NextTaskAction} instance.
     */
    @Override
    public @Nonnull NextTaskAction createFrom(@Nonnull ResultActionDefinition definition, @Nullable Map<String, String> placeholderMap,
                                              @Nullable GUID taskID) {
        // The task id is ignored; a null placeholderMap is allowed because NextTaskAction checks
        // it before use.
        return new NextTaskAction(definition, placeholderMap);
    }

    @Override
    protected NextTaskAction createInstanceFrom(ResultActionDefinition definition, GUID taskID) {
        // An empty map is passed here, so pass-on forwards only the container meta properties and
        // the job result.
        return new NextTaskAction(definition, new HashMap<>());
    }

    @Override
    public SummaryInfo getSummary(ResultActionDefinition definition) {
        List<SummaryEntry> entries = new ArrayList<>();
        String taskID = definition.getProperty("nexttaskid");

        String passOnPrefix = "";
        if ("true".equals(definition.getProperty("passonplaceholders"))) {
            String prefix = definition.getProperty("passonplaceholders.prefix");
            // A blank prefix such as "  " gets the plain suffix; a prefix such as "prev." gets the
            // suffix text that names it.
            if (prefix == null || prefix.isBlank()) {
                passOnPrefix = " " + TaskPlannerServerPlugin.MSG.getMsg("result.nexttask.passonsuffix");
            } else {
                passOnPrefix = " " + TaskPlannerServerPlugin.MSG.getMsg("result.nexttask.passonsuffix.withprefix", prefix);
            }
        }
        String message = TaskPlannerServerPlugin.MSG.getMsg("result.nexttask.select") + passOnPrefix;
        // Without a configured nexttaskid the summary has no entries.
        if (taskID != null) {
            try {
                TaskDefinition task = TaskPlannerForUsers.getInstance().getTaskDefinition(GUID.valueOf(taskID));
                if (task != null) {
                    entries.add(new SummaryEntry(message, task.getName()));
                } else {
                    // A lookup that returns null is shown as a deleted task, while a denied lookup
                    // shows the exception message as the entry value.
                    entries.add(new SummaryEntry(message, TaskPlannerServerPlugin.MSG.getMsg("result.nexttask.taskdeleted")));
                }
            } catch (AccessDeniedException e) {
                entries.add(new SummaryEntry(message, e.getMessage()));
            }
        }
        return new SummaryInfo(entries);
    }

}
