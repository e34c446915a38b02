/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.setupwizard.api;

import java.util.List;

public interface SetupStepsExecutionListener {

    void executionPhaseFinished(boolean serverWillRestart, List<StepKey> executedSteps) throws Exception;
}
