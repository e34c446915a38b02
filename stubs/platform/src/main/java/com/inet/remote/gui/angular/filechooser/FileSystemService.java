/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.remote.gui.angular.filechooser;

import java.util.Comparator;
import java.util.List;

import com.inet.plugin.NamedExtension;

public interface FileSystemService extends NamedExtension {

    boolean isResponsible(String path);

    /** Orders the services by their extension name. */
    Comparator<FileSystemService> FILESYSTEMSERVICE_COMPARATOR = Comparator.comparing( FileSystemService::getExtensionName );

    FSFile getFile(String path);

    List<FSFile> getFileSystemFiles(String path, boolean flag);
}
