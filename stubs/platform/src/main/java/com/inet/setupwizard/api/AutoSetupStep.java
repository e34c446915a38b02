/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.setupwizard.api;

import java.util.Map;

import com.inet.shared.utils.Version;

/**
 * A setup step that runs by itself at the start of the server, when it has pending tasks.
 */
public abstract class AutoSetupStep implements SetupStep {

    private final StepExecutionProgressListener progressListener = new StepExecutionProgressListener() {
    };

    public abstract StepKey stepKey();

    public abstract String getStepDisplayName();

    public abstract Version getMigrationVersion();

    public abstract boolean hasPendingTasks();

    public abstract SetupStepPriority getPriority();

    public abstract InfoMessageGetter getExecutionInfoMessage(StepConfiguration configuration);

    public abstract void execute(StepConfiguration configuration, Map device) throws StepExecutionException;

    /**
     * @return the listener that is told of the progress of this step
     */
    protected AutoSetupStep.StepExecutionProgressListener getStepExecutionProgressListener() {
        return progressListener;
    }

    /**
     * Told of the progress of a running step.
     */
    public interface StepExecutionProgressListener {
    }
}
