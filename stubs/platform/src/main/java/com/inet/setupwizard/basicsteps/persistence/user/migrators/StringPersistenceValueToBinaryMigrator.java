/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.setupwizard.basicsteps.persistence.user.migrators;

import java.io.IOException;
import java.nio.file.Path;

import com.inet.id.GUID;
import com.inet.setupwizard.basicsteps.persistence.user.PersistenceUserFolderMigrator;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.MutableUserData;

/**
 * Moves a text file of the older per-user persistence into binary data of the user (see
 * PersistenceUserFolderMigrator); the subclass converts the file.
 */
public abstract class StringPersistenceValueToBinaryMigrator implements PersistenceUserFolderMigrator {

    public StringPersistenceValueToBinaryMigrator(Path relativePath, BinaryDataKey key) {
    }

    public abstract void migrate(Path fileToMigrate, GUID userAccountId, MutableUserData userData) throws IOException;
}
