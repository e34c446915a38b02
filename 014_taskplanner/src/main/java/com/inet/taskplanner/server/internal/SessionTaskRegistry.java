package com.inet.taskplanner.server.internal;

import com.inet.id.GUID;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.SessionLocal;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Registry for tasks inside a session.
 */
public class SessionTaskRegistry
{

    /**
     * Holds at most one registry per session.
     */
    private static SessionLocal<SessionTaskRegistry> currentSession = new SessionLocal<>();

    private List<GUID>                               trackedGuids   = new ArrayList<>();

    /**
     * Check if a task is not part of the current session
     *
     * @param taskId Task Guid
     * @return true if the task is not marked as part of the session.
     */
    public static boolean isNotTracked( @Nullable GUID taskId )
    {
        SessionTaskRegistry track = currentSession.get();
        // No registry means nothing is tracked. Since track ignores null, a null id always counts
        // as not tracked.
        return track == null || !track.trackedGuids.contains( taskId );
    }

    /**
     * Track a task as part of a session
     *
     * @param session Session of current call
     * @param taskGuid Task Guid
     */
    public static void track( BaseRunnableSession session, @Nullable GUID taskGuid )
    {
        if( taskGuid == null )
        {
            return;
        }
        // The registry is created on the first tracked id of a session.
        SessionTaskRegistry sessionValue = (SessionTaskRegistry)session.getSessionValue( currentSession );
        if( sessionValue == null )
        {
            sessionValue = new SessionTaskRegistry();
            session.setSessionValue( currentSession, sessionValue );
        }
        // Tracking the same id again adds a duplicate entry; contains is unaffected.
        sessionValue.trackedGuids.add( taskGuid );
    }

    /**
     * Get current session registry.
     *
     * @return current session registry or {@code null}.
     */
    public static @Nullable SessionTaskRegistry current()
    {
        return currentSession.get();
    }

    /**
     * Make a registry the current one of this thread again, e.g. on another thread of the same execution sequence.
     *
     * @param registry existing registry.
     */
    public static void restore( @Nonnull SessionTaskRegistry registry )
    {
        currentSession.set( registry );
    }

    /**
     * Mark a task as executed in the current registry.
     *
     * @param taskId Task Guid
     * @return false if the task was already executed in the current registry.
     */
    public static boolean markExecuted( @Nullable GUID taskId )
    {
        SessionTaskRegistry track = currentSession.get();
        if( track == null || taskId == null )
        {
            return true;
        }
        if( track.trackedGuids.contains( taskId ) )
        {
            return false;
        }
        track.trackedGuids.add( taskId );
        return true;
    }

    /**
     * Bind a registry to a session
     *
     * @param session session to bind in.
     * @param registry existing registry.
     */
    public static void bind( BaseRunnableSession session, @Nonnull SessionTaskRegistry registry )
    {
        // Replaces any registry already stored, so several sessions can share one registry and its
        // list.
        session.setSessionValue( currentSession, registry );
    }
}
