/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.setupwizard.basicsteps.persistence.user;

/**
 * Migrates one file of the per-user folders of the older persistence; run by MigratePersistenceUserNameToIdStep, which
 * the stand-in never has to run (see there).
 */
public interface PersistenceUserFolderMigrator {
}
