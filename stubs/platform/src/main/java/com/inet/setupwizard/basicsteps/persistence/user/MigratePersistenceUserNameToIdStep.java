/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.setupwizard.basicsteps.persistence.user;

import com.inet.setupwizard.api.StepKey;

/**
 * The platform's step that moves the per-user folders of the older persistence, named by user name, to the user
 * accounts. The stand-in's data folder never has that older layout, so the step is never among the executed steps.
 */
public class MigratePersistenceUserNameToIdStep {

    public static final StepKey KEY = new StepKey("MigratePersistenceUserNameToId");
}
