/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.thread;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Thread helpers.
 */
public class ThreadUtils {

    private static final ConcurrentHashMap<Object, Semaphore> SEMAPHORES = new ConcurrentHashMap<>();

    /**
     * Takes the lock of the given name, waiting while another thread holds it; the holding thread may take it again.
     * The same name always gives the same object, so it serves as a monitor for synchronized too.
     * @param name the name of the lock, compared with equals
     * @return the held lock; close() releases it
     */
    public static ThreadUtils.Semaphore getSemaphore(Object name) {
        Semaphore semaphore = SEMAPHORES.computeIfAbsent(name, key -> new Semaphore());
        semaphore.lock.lock();
        return semaphore;
    }

    /**
     * A named lock that the current thread holds once for every getSemaphore not yet closed.
     */
    public static class Semaphore implements AutoCloseable {

        private final ReentrantLock lock = new ReentrantLock();

        public void close() {
            lock.unlock();
        }
    }
}
