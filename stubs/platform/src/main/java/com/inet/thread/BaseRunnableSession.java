/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.inet.id.GUID;

/**
 * The session of a user account that work runs in: it holds the values of the SessionLocals. A thread that runs in
 * it (the job manager binds the session of a job to the thread that runs the job) sees these values.
 */
public class BaseRunnableSession implements RunnableSession {

    final GUID userAccountId;

    private final Map<SessionLocal<?>, Object> values = new ConcurrentHashMap<>();

    public BaseRunnableSession(GUID userAccountId) {
        this.userAccountId = userAccountId;
    }

    @SuppressWarnings("unchecked")
    public <T> T getSessionValue(SessionLocal<T> key) {
        return (T)values.get(key);
    }

    public <T> void setSessionValue(SessionLocal<T> key, T value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
