/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.http.websocket;

import java.io.IOException;

import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServerContainer;

import com.inet.http.PluginServlet;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Opens websocket connections to a handler at the servlet's path; the handler's init and reset follow the servlet's
 * life.
 */
public abstract class WebSocketServlet implements PluginServlet {

    private final WebSocketEventHandler handler;

    private final ServerPluginManager pluginManager;

    public WebSocketServlet(WebSocketEventHandler handler, ServerPluginManager pluginManager) {
        this.handler = handler;
        this.pluginManager = pluginManager;
    }

    @Override
    public void init( ServletConfig config ) {
        handler.init();
    }

    /**
     * Upgrades the request to a websocket connection; a request that is no upgrade answers 400.
     */
    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        WebsocketConnectionImpl socket = new WebsocketConnectionImpl( handler, request, pluginManager );
        if( !JettyWebSocketServerContainer.getContainer( request.getServletContext() ).upgrade( ( req, resp ) -> socket, request, response ) && !response.isCommitted() ) {
            response.sendError( HttpServletResponse.SC_BAD_REQUEST, "websocket upgrade expected" );
        }
    }

    @Override
    public void destroy() {
        handler.reset();
    }
}
