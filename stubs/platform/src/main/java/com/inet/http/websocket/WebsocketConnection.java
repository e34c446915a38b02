/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.http.websocket;

/**
 * The websocket connection of one client.
 */
public interface WebsocketConnection {

    /**
     * @return the id by which the server addresses this connection
     */
    String getPollingID();

    /**
     * Sends {"event": eventName, "data": data as JSON} to the client.
     */
    void sendEvent(String eventName, Object data);

    jakarta.servlet.http.HttpSession getActiveHttpSession();

    /**
     * Makes the locale of the client that opened the connection the locale of the current thread.
     */
    void setSessionLocale();
}
