/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.setupwizard.internal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepsExecutionListener;
import com.inet.setupwizard.api.StepKey;

/**
 * The setup wizard's start: runs the registered automatic setup steps that have pending tasks, by their priority,
 * then tells the SetupStepsExecutionListeners which ran. Called by the host on every start, after the plug-ins are
 * initialized; a step decides itself by hasPendingTasks() whether it has work.
 */
public class SetupSteps {

    private static final Logger LOGGER = LogManager.getLogger("Setup");

    /**
     * @return the keys of the steps that ran without error
     */
    public static List<StepKey> run() {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        List<AutoSetupStep> steps = new ArrayList<>();
        for (SetupStep step : spm.get(SetupStep.class)) {
            if (step instanceof AutoSetupStep) {
                steps.add((AutoSetupStep)step);
            }
        }
        steps.sort(Comparator.comparing(AutoSetupStep::getPriority));
        List<StepKey> executed = new ArrayList<>();
        for (AutoSetupStep step : steps) {
            try {
                if (step.hasPendingTasks()) {
                    EmptyStepConfig config = new EmptyStepConfig();
                    LOGGER.info("Setup step " + step.stepKey() + ": " + step.getExecutionInfoMessage(config).getInfoMessage());
                    step.execute(config, new HashMap<>());
                    executed.add(step.stepKey());
                }
            } catch (Throwable t) {
                LOGGER.error("Setup step " + step.stepKey() + " failed");
                LOGGER.error(t);
            }
        }
        for (SetupStepsExecutionListener listener : spm.get(SetupStepsExecutionListener.class)) {
            try {
                listener.executionPhaseFinished(false, executed);
            } catch (Throwable t) {
                LOGGER.error(t);
            }
        }
        return executed;
    }
}
