/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.http.websocket;

import java.util.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.nio.charset.*;
import java.util.function.*;
import java.util.concurrent.*;
import java.lang.reflect.Type;
import java.lang.reflect.ParameterizedType;
import javax.net.ssl.*;
import java.security.cert.*;

public class WebSocketEventHandler {

    public WebSocketEventHandler(String path) {
    }

    public static WebSocketEventHandler getInstance() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public void sendEvent(String pollingID, Supplier<WebSocketEventData> event) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public void addEvent(WebSocketEvent<?> event) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public WebsocketConnection getConnection(String pollingID) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public void init() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public void reset() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }
}
