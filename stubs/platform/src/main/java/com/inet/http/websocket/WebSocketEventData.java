/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.http.websocket;

/**
 * An event sent to a client: its name and the data sent as JSON.
 */
public class WebSocketEventData {

    final String eventName;

    final Object data;

    public WebSocketEventData(String eventName, Object data) {
        this.eventName = eventName;
        this.data = data;
    }
}
