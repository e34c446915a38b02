/*
 * Answers a client's disconnect event by removing the connection's polling ID from the
 * WebInterfaceSession, undoing the registration a connect makes. It turns off the base class
 * permission check, so the removal runs without the authentication and task planner permission
 * checks.
 */
package com.inet.taskplanner.server.webinterface.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.server.webinterface.WebInterfaceSession;

import java.io.IOException;

/**
 * Event sent by a client when it disconnects.
 */
public class DisconnectEvent extends AuthenticatedTaskEvent<Void>{

    private final WebInterfaceSession webInterface;

    /**
     * @param webInterface the web interface session which tracks the connected clients
     */
    public DisconnectEvent( WebInterfaceSession webInterface ) {
        this.webInterface = webInterface;
    }

    @Override
    public String getEventName() {
        return "taskplanner.disconnect";
    }

    @Override
    public void process( @SuppressWarnings( "unused" ) TaskPlannerForUsers users, @SuppressWarnings( "unused" ) Void data, @SuppressWarnings( "unused" ) WebSocketEventHandler eventHandler, WebsocketConnection connection ) throws IOException {
        webInterface.removeClient( connection.getPollingID());
    }

    @Override
    protected boolean isPermissionRequired() {
        // With false, the base handle skips both the authentication and the task planner
        // permission check and calls process directly.
        return false;
    }

}
