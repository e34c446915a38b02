/*
 * Automatic setup step, tied to migration version 24.4.143, that turns "result.filesystem" and
 * "result.repository" result actions in every stored task into "result.savefile" actions. execute
 * casts the configuration and calls migrate. migrate waits for the user manager veto and walks all
 * task ids. It rebuilds each matching action with renamed or rewritten properties and saves a task
 * only if at least one action was replaced.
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
 * Replace the old filesystem and repository save result action with the new savefile result action
 */
public class ResultActionMigrationStep extends AutoSetupStep {

    /**
     * The step key
     */
    public static final StepKey resultActionStepKey = new StepKey("TaskPlannerResultActionMigration");

    @Override
    public StepKey stepKey() {
        return resultActionStepKey;
    }

    @Override
    public String getStepDisplayName() {
        return TaskPlannerServerPlugin.MSG.getMsg("TaskPlannerResultActionMigration");
    }

    @Nullable
    @Override
    public Version getMigrationVersion() {
        return new Version("24.4.143");
    }

    @Override
    public boolean hasPendingTasks() {
        // Always reports pending work; tasks without matching actions are left untouched by
        // migrate.
        return true;
    }

    public void migrate(EmptyStepConfig stepConfiguration, Map<String, String> device) throws StepExecutionException {
        // Task definitions are read only after the user manager veto has passed.
        UserManagerWait.waitForUserManagerVeto(getStepExecutionProgressListener(), this);

        TaskPlanner tpi = TaskPlanner.getInstance();

        for (GUID id : tpi.getAllTaskIDs()) {
            TaskDefinition definition = tpi.getTaskDefinition(id);
            if (definition == null) {
                continue;
            }

            boolean had = false;
            // Iterates over a copy because the loop body removes and adds actions on the same
            // definition.
            for (ResultActionDefinition action : new ArrayList<>(definition.getResultActions())) {
                // The constant comes first, so a null extension name simply fails to match.
                if ("result.filesystem".equals(action.getExtensionName())) {
                    ResultActionDefinition newDefinition = new ResultActionDefinition("result.savefile");
                    // The old "destinationDir" becomes "destination"; "filenameformat" and
                    // "deletedays" keep their keys.
                    newDefinition.setProperty("destination",
                                              action.getProperty("destinationDir"));
                    newDefinition.setProperty("filenameformat",
                                              action.getProperty("filenameformat"));
                    newDefinition.setProperty("deletedays",
                                              action.getProperty("deletedays"));
                    // Keeps the old action's execution condition on its replacement.
                    newDefinition.setExecutionQualification(action.getExecutionQualification());
                    definition.removeResultAction(action);
                    definition.addResultAction(newDefinition);
                    had = true;
                } else if ("result.repository".equals(action.getExtensionName())) {
                    ResultActionDefinition newDefinition = new ResultActionDefinition("result.savefile");
                    // Example: "repo:/reports" becomes "drive:/reports"; "repo:" alone becomes
                    // "drive:"; a value without the "repo:" prefix is kept as is.
                    String folder = action.getProperty("repofolder");
                    String repo = "repo:";
                    String drive = "drive:";
                    if (folder.startsWith(repo)) {
                        if (folder.length() > repo.length()) {
                            folder = drive + folder.substring(repo.length());
                        } else {
                            folder = drive;
                        }
                    }
                    newDefinition.setProperty("destination", folder);
                    // Unlike the filesystem branch, no "deletedays" value is carried over here.
                    newDefinition.setProperty("filenameformat",
                                              action.getProperty("filenameformat"));
                    newDefinition.setExecutionQualification(action.getExecutionQualification());
                    definition.removeResultAction(action);
                    definition.addResultAction(newDefinition);
                    had = true;
                }
            }
            if (had) {
                // Saves once per task, only if the loop replaced at least one action.
                tpi.updateTask(id, definition);
            }
        }
    }

    @Override
    public SetupStepPriority getPriority() {
        return new SetupStepPriority(5220);
    }

    public InfoMessageGetter createInfoMessage(EmptyStepConfig configuration) {
        return () -> TaskPlannerServerPlugin.MSG.getMsg("TaskPlannerResultActionMigration");
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage(StepConfiguration configuration) {
        // Casts to EmptyStepConfig; another configuration type would throw ClassCastException.
        return createInfoMessage((EmptyStepConfig)configuration);
    }

    @Override
    public void execute(StepConfiguration config, Map device) throws StepExecutionException {
        migrate((EmptyStepConfig)config, device);
    }
}
