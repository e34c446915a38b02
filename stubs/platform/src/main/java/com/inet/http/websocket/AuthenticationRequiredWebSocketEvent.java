/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.http.websocket;

import java.io.IOException;

import com.inet.permissions.AccessDeniedException;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * An event that only a logged-in user may send.
 */
public abstract class AuthenticationRequiredWebSocketEvent<INPUT> extends WebSocketEvent<INPUT> {

    /**
     * @throws AccessDeniedException if no user is logged in
     */
    public void handle(WebSocketEventHandler eventHandler, WebsocketConnection connection, INPUT input) throws IOException {
        if( UserManager.getInstance().getCurrentUserAccount() == null ) {
            throw new AccessDeniedException();
        }
    }
}
