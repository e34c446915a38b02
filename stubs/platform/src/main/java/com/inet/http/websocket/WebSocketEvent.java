/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.http.websocket;

import java.io.IOException;

/**
 * An event a client sends as {"event": name, "data": input as JSON}; registered with
 * spm.register( WebSocketEvent.class, event ) for the server's handler, or added to a handler of its own.
 */
public abstract class WebSocketEvent<INPUT> {

    public abstract String getEventName();

    public abstract void handle(WebSocketEventHandler eventHandler, WebsocketConnection connection, INPUT input) throws IOException;
}
