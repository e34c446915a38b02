/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.file;

/**
 * Registers a part of a combined file of a web application: all parts of one name are served as one file, in the
 * order of their priority.
 */
public class CombinedFileDescription {

    final String application;

    final int priority;

    final String fileName;

    final FileCombiner.CombinedFile file;

    public CombinedFileDescription(String application, String fileName, FileCombiner.CombinedFile file) {
        this( application, 0, fileName, file );
    }

    public CombinedFileDescription(String application, int priority, String fileName, FileCombiner.CombinedFile file) {
        this.application = application;
        this.priority = priority;
        this.fileName = fileName;
        this.file = file;
    }
}
