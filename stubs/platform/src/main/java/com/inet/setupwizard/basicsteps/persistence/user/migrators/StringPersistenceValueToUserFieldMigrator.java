/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.setupwizard.basicsteps.persistence.user.migrators;

import java.nio.file.Path;

import com.inet.setupwizard.basicsteps.persistence.user.PersistenceUserFolderMigrator;
import com.inet.usersandgroups.api.UserField;

/**
 * Moves a text file of the older per-user persistence into a user field (see PersistenceUserFolderMigrator).
 */
public class StringPersistenceValueToUserFieldMigrator implements PersistenceUserFolderMigrator {

    public StringPersistenceValueToUserFieldMigrator(Path relativePath, UserField<String> field) {
    }
}
