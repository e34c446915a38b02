/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * A node in the persistence tree: a file with data or a folder with children, named by a path relative to the root.
 */
public interface PersistenceEntry {

    /**
     * @return the last segment of the path
     */
    String getName();

    /**
     * @return true if the entry holds data or children
     */
    boolean exists();

    /**
     * @return true if the entry is a folder
     */
    boolean isFolder();

    /**
     * @param path a path relative to this entry
     * @return the entry there, which need not exist
     */
    PersistenceEntry resolve(String path);

    /**
     * @return the entries in this folder; empty if it has none
     */
    List<PersistenceEntry> getChildren();

    /**
     * @return the data of this entry; null if it holds none
     * @throws IOException if reading fails
     */
    InputStream getInputStream() throws IOException;

    /**
     * @return a stream that writes the data of this entry anew; the folders above it are created
     * @throws IOException if writing fails
     */
    OutputStream getOutputStream() throws IOException;

    /**
     * Deletes this entry with all its children.
     * @throws IOException if deleting fails
     */
    void delete() throws IOException;
}
