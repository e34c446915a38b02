package com.inet.taskplanner.server.webinterface.events;

import com.inet.http.websocket.AuthenticationRequiredWebSocketEvent;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;

import java.io.IOException;

/**
 * This is the abstraction of all incoming web socket events. It provides access to the task plan manager for the
 * current user and calls {@link #execute(TaskPlannerForUsers, Object, WebSocketEventHandler, WebsocketConnection)}
 * after the permission was checked, if a permission is required.
 *
 * @param <INPUT> the type of the event payload
 */
public abstract class TaskPlannerEvent<INPUT> extends AuthenticationRequiredWebSocketEvent<INPUT>
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void handle( WebSocketEventHandler eventHandler, WebsocketConnection websocketConnection, INPUT input ) throws IOException
    {
        // When no permission is required, the base handle is skipped entirely and execute runs
        // directly.
        if( isPermissionRequired() )
        {
            // The base handler runs first, and the task planner permission is checked only after
            // it returns.
            super.handle( eventHandler, websocketConnection, input );
            if( !SystemPermissionChecker.checkAccess( TaskPlanner.PERMISSION_TASKPLANNER ) )
            {
                // The event is rejected before execute, so subclasses never see a caller without
                // the permission.
                throw new AccessDeniedException();
            }
        }
        execute( TaskPlannerForUsers.getInstance(), input, eventHandler, websocketConnection );
    }

    /**
     * Subclasses return false to bypass both the base handle call and the permission check.
     */
    protected boolean isPermissionRequired()
    {
        return true;
    }

    /**
     * Execute the event.
     *
     * @param taskPlanner of the current user
     * @param input user provided data
     * @param eventHandler the eventHandler itself
     * @param connection the connection which send the event to the server
     * @throws IOException if an I/O error occurs
     */
    public abstract void execute( TaskPlannerForUsers taskPlanner, INPUT input, WebSocketEventHandler eventHandler, WebsocketConnection connection ) throws IOException;

}
