package com.inet.taskplanner.server.internal;

import com.inet.id.GUID;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.SessionLocal;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Keep track of task IDs associated with a session, so that a task is not checked twice within it.
 */
public class SessionTaskIds {

    private static SessionLocal<SessionTaskIds> sessionLocal = new SessionLocal<>();

    /**
     * Not synchronized, and the same ID may be stored more than once.
     */
    private List<GUID> guids = new ArrayList<>();

    /**
     * Check if the task ID has been checked already in this session.
     * 
     * @param id the task ID to check
     * @return true if this task was not checked yet
     */
    public static boolean isAllowed(@Nullable GUID id)
    {
        SessionTaskIds sessionTaskIds = sessionLocal.get();
        // Without a container in the current session, every ID is allowed. A null ID is always
        // allowed because add never stores null.
        return sessionTaskIds == null || !sessionTaskIds.guids.contains(id);
    }

    /**
     * Set a new session and prevent that this task can be checked twice.
     * 
     * @param session the session to set
     * @param id the id of the task that should not be checked
     */
    public static void add(BaseRunnableSession session, @Nullable GUID id)
    {
        // Null IDs are ignored, so they can never be blocked.
        if (id == null) {
            return;
        }
        // The container is created on first use and reused by later calls for the same session.
        SessionTaskIds value = session.getSessionValue(sessionLocal);
        if (value == null) {
            value = new SessionTaskIds();
            session.setSessionValue(sessionLocal, value);
        }
        value.guids.add(id);
    }

    /**
     * Get the current session task id container.
     * 
     * @return the current container, or null if there is none
     */
    @Nullable
    public static SessionTaskIds getCurrent()
    {
        return sessionLocal.get();
    }

    /**
     * Set a client session keep track of the task IDs that were already used.
     * 
     * @param session the client session to handle
     * @param value an initial set of IDs to prevent check in this session
     */
    public static void set(BaseRunnableSession session, @Nonnull SessionTaskIds value)
    {
        // Replaces any container the session already had.
        session.setSessionValue(sessionLocal, value);
    }
}
