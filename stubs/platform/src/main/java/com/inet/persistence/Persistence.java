/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.persistence;

import java.io.File;
import java.net.MalformedURLException;

import com.inet.classloader.BaseLocator;
import com.inet.id.GUID;
import com.inet.lib.util.IOFunctions;
import com.inet.thread.ServerLock;

/**
 * The server's persistence: files under the folder "persistence" of the data folder. The stand-in runs as a single
 * node, so it has no other nodes to send events to or to share locks with.
 */
public abstract class Persistence {

    private static FilePersistence instance;

    /**
     * @return the persistence of the data folder the server runs on now
     */
    public static synchronized Persistence getInstance() {
        File folder;
        try {
            folder = new File(IOFunctions.getFile(BaseLocator.getBaseDirectory().getURL()), "persistence");
        } catch (MalformedURLException ex) {
            throw new IllegalStateException(ex);
        }
        if (instance == null || !instance.root.equals(folder)) {
            instance = new FilePersistence(folder);
        }
        return instance;
    }

    /**
     * The stand-in has no separate recovery persistence: the one persistence serves in recovery mode too.
     */
    public static Persistence getRecoveryEnabledInstance() {
        return getInstance();
    }

    public abstract PersistenceEntry resolve(String path);

    public abstract void registerListener(PersistenceListener<?> listener);

    public abstract void sendEvent(Object event);

    public abstract ServerLock tryLock(GUID key);
}
