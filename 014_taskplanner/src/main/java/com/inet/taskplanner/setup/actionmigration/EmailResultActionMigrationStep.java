/*
 * Automatic setup step, tied to migration version 25.10.171, that rebuilds every "result.email"
 * result action of every stored task. The framework calls execute, which casts the configuration
 * and delegates to migrate. migrate waits for the user manager veto, then replaces each email
 * action with a new one carrying the copied properties plus a derived "prop_plaintext" flag. It
 * saves a task only when it replaced something. The protected waitForUserManager and
 * getTaskPlanner hooks supply the wait and the TaskPlanner instance, so a subclass can swap them
 * out.
 */
package com.inet.taskplanner.setup.actionmigration;

import com.inet.id.GUID;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfiguration;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.basicsteps.UserManagerWait;
import com.inet.shared.utils.Version;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;

import java.util.ArrayList;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Edit the message property of the email result action so it can differenciate different message formats. The
 * property "plaintext" is automatically added as well.
 */
public class EmailResultActionMigrationStep extends AutoSetupStep {

    /**
     * The step key
     */
    public static final StepKey emailStepKey = new StepKey("TaskPlannerEmailResultActionMigration");

    @Override
    public StepKey stepKey() {
        return emailStepKey;
    }

    @Override
    public String getStepDisplayName() {
        return TaskPlannerServerPlugin.MSG.getMsg("TaskPlannerEmailResultActionMigration");
    }

    @Nullable
    @Override
    public Version getMigrationVersion() {
        return new Version("25.10.171");
    }

    @Override
    public boolean hasPendingTasks() {
        // Always reports pending work; if no task has an email action, migrate finds nothing to
        // change.
        return true;
    }

    public void migrate(EmptyStepConfig stepConfiguration, Map<String, String> device) throws StepExecutionException {
        // Blocks until the user manager veto has passed, before any task is read.
        waitForUserManager();

        TaskPlanner tpi = getTaskPlanner();

        for (GUID id : tpi.getAllTaskIDs()) {
            TaskDefinition definition = tpi.getTaskDefinition(id);
            // Ids that yield no definition are skipped.
            if (definition == null) {
                continue;
            }

            boolean had = false;
            // Iterates over a copy, since the body removes and adds result actions on the same
            // definition while looping.
            for (ResultActionDefinition action : new ArrayList<>(definition.getResultActions())) {
                if (action.getExtensionName().equals("result.email")) {
                    had = true;
                    ResultActionDefinition newDefinition = new ResultActionDefinition("result.email");
                    String message = action.getProperty("prop_message");
                    // Example: "<HTML><body>" lowercases to start with "<html>", so plain is
                    // false; "Hello" or a null message gives true; " <html>" with a leading space
                    // also gives true.
                    boolean plain = message == null || !message.toLowerCase().startsWith("<html>");
                    newDefinition.setProperty("prop_message", message);
                    // Appending "" turns the boolean into the string "true" or "false".
                    newDefinition.setProperty("prop_plaintext", plain + "");
                    // Only the properties copied here move to the new action; any other property
                    // of the old action is dropped.
                    newDefinition.setProperty("prop_receiver",
                                              action.getProperty("prop_receiver"));
                    newDefinition.setProperty("prop_cc",
                                              action.getProperty("prop_cc"));
                    newDefinition.setProperty("prop_bcc",
                                              action.getProperty("prop_bcc"));
                    newDefinition.setProperty("prop_attach_files",
                                              action.getProperty("prop_attach_files"));
                    newDefinition.setProperty("prop_subject",
                                              action.getProperty("prop_subject"));
                    newDefinition.setProperty("prop_sender",
                                              action.getProperty("prop_sender"));
                    newDefinition.setProperty("filenameformat",
                                              action.getProperty("filenameformat"));
                    // Keeps the condition under which the action runs.
                    newDefinition.setExecutionQualification(action.getExecutionQualification());
                    // The swap changes only the in-memory definition; nothing is stored until
                    // updateTask.
                    definition.removeResultAction(action);
                    definition.addResultAction(newDefinition);
                }
            }
            if (had) {
                // Persists once per task, after all of its email actions were replaced.
                tpi.updateTask(id, definition);
            }
        }
    }

    /**
     * Wait until the usermanager is ready
     *
     * @throws StepExecutionException if waiting for the user manager fails
     */
    protected void waitForUserManager() throws StepExecutionException {
        UserManagerWait.waitForUserManagerVeto(getStepExecutionProgressListener(), this);
    }

    /**
     * Get the task planner instance
     *
     * @return the instance of the task planner
     */
    protected TaskPlanner getTaskPlanner() {
        return TaskPlanner.getInstance();
    }

    @Override
    public SetupStepPriority getPriority() {
        return new SetupStepPriority(5222);
    }

    public InfoMessageGetter createInfoMessage(EmptyStepConfig configuration) {
        return () -> TaskPlannerServerPlugin.MSG.getMsg("TaskPlannerEmailResultActionMigration");
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage(StepConfiguration configuration) {
        // The cast assumes the framework passes an EmptyStepConfig; any other type throws
        // ClassCastException.
        return createInfoMessage((EmptyStepConfig)configuration);
    }

    @Override
    public void execute(StepConfiguration config, Map device) throws StepExecutionException {
        migrate((EmptyStepConfig)config, device);
    }

}
