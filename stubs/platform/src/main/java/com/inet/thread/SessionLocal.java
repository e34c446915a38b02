/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.thread;

/**
 * A value bound to the session the current thread runs in. A thread that runs in no session gets a session of its
 * own on the first set, which lasts until allRemoveThreadFromSession.
 */
public class SessionLocal<T> {

    static final ThreadLocal<BaseRunnableSession> CURRENT = new ThreadLocal<>();

    public SessionLocal() {
    }

    public T get() {
        BaseRunnableSession session = CURRENT.get();
        return session == null ? null : session.getSessionValue(this);
    }

    public void set(T value) {
        BaseRunnableSession session = CURRENT.get();
        if (session == null) {
            CURRENT.set(session = new BaseRunnableSession(null));
        }
        session.setSessionValue(this, value);
    }

    /**
     * Detaches the current thread from its session: afterwards it sees no session values.
     */
    public static void allRemoveThreadFromSession() {
        CURRENT.remove();
    }
}
