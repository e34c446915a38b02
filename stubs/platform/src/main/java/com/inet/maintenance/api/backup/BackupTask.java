/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.maintenance.api.backup;

import java.net.URL;
import java.nio.file.Path;

import com.inet.shared.utils.Version;

public interface BackupTask {

    String getKey();

    String getTitle();

    String getDescription();

    URL getIconURL();

    void execute(Path backupFolder, BackupRunningStatus status, BackupContentInformation contentInformation, ProgressUpdater progressUpdater) throws Throwable;

    void restore(Path backupFolder, BackupRunningStatus status, ProgressUpdater progressUpdater, Version version) throws Throwable;

    boolean isVersionSupportedForRestore(Version version);
}
