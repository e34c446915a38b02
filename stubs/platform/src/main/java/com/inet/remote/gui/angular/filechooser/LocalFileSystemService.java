/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.remote.gui.angular.filechooser;

import java.io.File;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The file system service of the files of this machine (protocol "file"): absolute paths or file: URLs.
 */
public class LocalFileSystemService implements FileSystemService {

    @Override
    public String getExtensionName() {
        return "file";
    }

    @Override
    public boolean isResponsible(String path) {
        return toFile(path) != null;
    }

    /**
     * @return the file or folder, null if it does not exist
     */
    @Override
    public FSFile getFile(String path) {
        File file = toFile(path);
        return file != null && file.exists() ? new LocalFile(file) : null;
    }

    /**
     * @param foldersOnly true for the folders of the folder alone
     * @return the files and folders of the folder sorted by name, null if it is no folder
     */
    @Override
    public List<FSFile> getFileSystemFiles(String path, boolean foldersOnly) {
        File folder = toFile(path);
        File[] children = folder == null ? null : folder.listFiles();
        if (children == null) {
            return null;
        }
        Arrays.sort(children);
        List<FSFile> files = new ArrayList<>();
        for (File child : children) {
            if (!foldersOnly || child.isDirectory()) {
                files.add(new LocalFile(child));
            }
        }
        return files;
    }

    private static File toFile(String path) {
        try {
            File file = path != null && path.startsWith("file:") ? Paths.get(URI.create(path)).toFile() : path != null ? new File(path) : null;
            return file != null && file.isAbsolute() ? file : null;
        } catch (IllegalArgumentException e) { // also an InvalidPathException
            return null;
        }
    }

    private static class LocalFile implements FSFile {

        private final File file;

        LocalFile(File file) {
            this.file = file;
        }

        @Override
        public String getLabel() {
            return file.getName();
        }

        @Override
        public String getPath() {
            return file.getPath();
        }

        @Override
        public boolean isDir() {
            return file.isDirectory();
        }
    }
}
