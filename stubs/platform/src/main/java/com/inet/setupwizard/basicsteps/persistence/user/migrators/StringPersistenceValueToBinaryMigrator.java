/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.setupwizard.basicsteps.persistence.user.migrators;

import java.util.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.nio.charset.*;
import java.util.function.*;
import java.util.concurrent.*;
import java.lang.reflect.Type;
import java.lang.reflect.ParameterizedType;
import javax.net.ssl.*;
import java.security.cert.*;
import com.inet.id.GUID;
import com.inet.setupwizard.basicsteps.persistence.user.PersistenceUserFolderMigrator;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.MutableUserData;

public abstract class StringPersistenceValueToBinaryMigrator implements PersistenceUserFolderMigrator {

    public StringPersistenceValueToBinaryMigrator(Path relativePath, BinaryDataKey key) {
    }

    public abstract void migrate(Path fileToMigrate, GUID userAccountId, MutableUserData userData) throws IOException;
}
