/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.setupwizard.basicsteps;

import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Lets a setup step wait for the user manager.
 */
public class UserManagerWait {

    /**
     * Returns once the user manager is there: the stand-in's user manager is there from the start, so this checks
     * that it answers.
     * @throws StepExecutionException if the user manager cannot be had
     */
    public static void waitForUserManagerVeto(AutoSetupStep.StepExecutionProgressListener listener, AutoSetupStep step) throws StepExecutionException {
        try {
            UserManager.getInstance().getUserAccount(UserManager.MASTER_ACCOUNT_ID);
        } catch (RuntimeException e) {
            throw new StepExecutionException("The user manager is not available", e);
        }
    }
}
