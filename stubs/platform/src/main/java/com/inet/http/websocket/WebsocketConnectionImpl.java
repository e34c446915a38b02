/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.http.websocket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

import com.inet.http.internal.AuthenticationStep;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * One websocket connection: reads {"event": name, "data": ...} messages and hands them to the event of that name,
 * with the user and locale of the request that opened the connection bound to the thread. A failing event answers
 * {"event": "error", "data": {"event": name, "message": ...}}. Its polling id is the request parameter pollingID
 * the client chose, else a new GUID.
 */
public class WebsocketConnectionImpl implements WebsocketConnection, Session.Listener.AutoDemanding {

    private final WebSocketEventHandler handler;

    private final String pollingID;

    private final HttpSession httpSession;

    private final Locale locale;

    private final List<Supplier<AutoCloseable>> keepers = new ArrayList<>();

    private volatile Session session;

    WebsocketConnectionImpl( WebSocketEventHandler handler, HttpServletRequest request, ServerPluginManager pluginManager ) {
        this.handler = handler;
        String id = request.getParameter( "pollingID" );
        this.pollingID = id == null || id.isEmpty() ? GUID.generateNew().toString() : id;
        this.httpSession = request.getSession( true );
        this.locale = ClientLocale.getThreadLocale();
        for( AuthenticationStep step : pluginManager.get( AuthenticationStep.class ) ) {
            keepers.add( step.keep( request ) );
        }
    }

    @Override
    public String getPollingID() {
        return pollingID;
    }

    @Override
    public void sendEvent( String eventName, Object data ) {
        Session s = session;
        if( s != null && s.isOpen() ) {
            Map<String, Object> msg = new LinkedHashMap<>();
            msg.put( "event", eventName );
            msg.put( "data", data );
            s.sendText( new Json().toJson( msg ), Callback.NOOP );
        }
    }

    @Override
    public HttpSession getActiveHttpSession() {
        return httpSession;
    }

    @Override
    public void setSessionLocale() {
        ClientLocale.setThreadLocale( locale );
    }

    /**
     * Runs the work with the user and locale of the connection bound to the thread.
     */
    void runAs( Runnable work ) {
        List<AutoCloseable> scopes = new ArrayList<>();
        Locale before = ClientLocale.getThreadLocale();
        setSessionLocale();
        try {
            for( Supplier<AutoCloseable> keeper : keepers ) {
                scopes.add( keeper.get() );
            }
            work.run();
        } finally {
            for( int i = scopes.size() - 1; i >= 0; i-- ) {
                try {
                    scopes.get( i ).close();
                } catch( Exception e ) {
                    LogManager.getLogger( "WebSocket" ).error( e );
                }
            }
            ClientLocale.setThreadLocale( before );
        }
    }

    @Override
    public void onWebSocketOpen( Session session ) {
        this.session = session;
        handler.opened( this );
    }

    @Override
    public void onWebSocketText( String message ) {
        runAs( () -> handler.dispatch( this, message ) );
    }

    @Override
    public void onWebSocketClose( int statusCode, String reason ) {
        handler.closed( this );
    }
}
