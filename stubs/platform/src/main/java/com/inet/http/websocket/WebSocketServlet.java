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
import com.inet.http.PluginServlet;
import com.inet.plugin.ServerPluginManager;

public abstract class WebSocketServlet implements PluginServlet {

    public WebSocketServlet(WebSocketEventHandler handler, ServerPluginManager pluginManager) {
    }

    public void service(jakarta.servlet.http.HttpServletRequest request, jakarta.servlet.http.HttpServletResponse response) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }
}
