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
 * Base class for task planner websocket events which check the task planner permission before processing.
 */
public abstract class AuthenticatedTaskEvent<INPUT> extends AuthenticationRequiredWebSocketEvent<INPUT> {

    @Override
    public void handle( WebSocketEventHandler eventHandler, WebsocketConnection websocketConnection, INPUT data ) throws IOException {
        // When a subclass turns the check off, the superclass handling is skipped as well, and
        // process runs directly.
        if( isPermissionRequired() ) {
            super.handle( eventHandler, websocketConnection, data );

            // The task planner permission is checked only after the superclass handling succeeds.
            // Failing it throws before process, so the event has no effect.
            if( !SystemPermissionChecker.checkAccess( TaskPlanner.PERMISSION_TASKPLANNER ) ) {
                throw new AccessDeniedException();
            }
        }
        process( TaskPlannerForUsers.getInstance(), data, eventHandler, websocketConnection );
    }

    /**
     * Check if this event requires a permission check.
     *
     * @return true, if a permission check is executed
     */
    protected boolean isPermissionRequired() {
        return true;
    }

    /**
     * Process the event.
     *
     * @param users        the task planner access for users
     * @param data         the data object from the event
     * @param eventHandler the WebsocketEventHandler
     * @param connection   the WebsocketConnection
     * @throws IOException if something goes wrong
     */
    public abstract void process( TaskPlannerForUsers users, INPUT data, WebSocketEventHandler eventHandler,
                                  WebsocketConnection connection ) throws IOException;
}
