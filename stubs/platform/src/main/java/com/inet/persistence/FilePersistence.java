/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.persistence;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import com.inet.id.GUID;
import com.inet.lib.util.IOFunctions;
import com.inet.thread.ServerLock;

/**
 * The persistence in a folder: each entry is the file or folder at its path below the root.
 */
class FilePersistence extends Persistence {

    final File root;

    private final ConcurrentHashMap<GUID, Object> locks = new ConcurrentHashMap<>();

    FilePersistence(File root) {
        this.root = root;
    }

    @Override
    public PersistenceEntry resolve(String path) {
        return new Entry(root.toPath().resolve(path).normalize().toFile());
    }

    /**
     * Events go to the other nodes only; a single node has none, so no listener is ever told.
     */
    @Override
    public void registerListener(PersistenceListener<?> listener) {
    }

    /**
     * Events go to the other nodes only; a single node has none.
     */
    @Override
    public void sendEvent(Object event) {
    }

    /**
     * @return the lock of the key, released by close; null while another holder has it
     */
    @Override
    public ServerLock tryLock(GUID key) {
        Object holder = new Object();
        if (locks.putIfAbsent(key, holder) != null) {
            return null;
        }
        return () -> locks.remove(key, holder);
    }

    /**
     * An entry: the file or folder at its path.
     */
    private static class Entry implements PersistenceEntry {

        private final File file;

        Entry(File file) {
            this.file = file;
        }

        @Override
        public String getName() {
            return file.getName();
        }

        @Override
        public boolean exists() {
            return file.exists();
        }

        @Override
        public boolean isFolder() {
            return file.isDirectory();
        }

        @Override
        public PersistenceEntry resolve(String path) {
            return new Entry(file.toPath().resolve(path).normalize().toFile());
        }

        @Override
        public List<PersistenceEntry> getChildren() {
            List<PersistenceEntry> children = new ArrayList<>();
            String[] names = file.list();
            if (names != null) {
                for (String name : names) {
                    children.add(resolve(name));
                }
            }
            return children;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return file.isFile() ? Files.newInputStream(file.toPath()) : null;
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            file.getParentFile().mkdirs();
            return Files.newOutputStream(file.toPath());
        }

        @Override
        public void delete() throws IOException {
            if (file.isDirectory()) {
                IOFunctions.deleteDir(file.toPath());
            } else {
                Files.deleteIfExists(file.toPath());
            }
        }
    }
}
