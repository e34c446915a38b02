/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.http.websocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.http.internal.TypeArguments;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

/**
 * The websocket endpoint of a path: dispatches the clients' events by name and sends events to connections by their
 * polling id. The server's handler (getInstance(), path /websocket) handles the WebSocketEvents registered with the
 * ServerPluginManager; a handler of its own path handles the events added to it.
 */
public class WebSocketEventHandler {

    private static final WebSocketEventHandler INSTANCE = new WebSocketEventHandler( "/websocket" );

    private final String path;

    private final List<WebSocketEvent<?>> events = new CopyOnWriteArrayList<>();

    private final Map<String, WebsocketConnectionImpl> connections = new ConcurrentHashMap<>();

    public WebSocketEventHandler(String path) {
        this.path = path;
    }

    public static WebSocketEventHandler getInstance() {
        return INSTANCE;
    }

    /**
     * @return the path the handler is served at
     */
    public String getPath() {
        return path;
    }

    /**
     * Sends the event the supplier makes, with the user and locale of the connection bound to the thread; nothing if
     * the supplier gives null or the connection is gone.
     */
    public void sendEvent(String pollingID, Supplier<WebSocketEventData> event) {
        WebsocketConnectionImpl connection = connections.get( pollingID );
        if( connection != null ) {
            connection.runAs( () -> {
                WebSocketEventData data = event.get();
                if( data != null ) {
                    connection.sendEvent( data.eventName, data.data );
                }
            } );
        }
    }

    public void addEvent(WebSocketEvent<?> event) {
        events.add( event );
    }

    public WebsocketConnection getConnection(String pollingID) {
        return connections.get( pollingID );
    }

    /**
     * Called when the servlet of the handler starts.
     */
    public void init() {
    }

    /**
     * Called when the servlet of the handler stops.
     */
    public void reset() {
    }

    void opened( WebsocketConnectionImpl connection ) {
        connections.put( connection.getPollingID(), connection );
    }

    void closed( WebsocketConnectionImpl connection ) {
        connections.remove( connection.getPollingID(), connection );
    }

    /**
     * Hands a message of the client to the event of its name.
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    void dispatch( WebsocketConnectionImpl connection, String message ) {
        String name = null;
        try {
            JsonObject msg = JsonParser.parseString( message ).getAsJsonObject();
            name = msg.get( "event" ).getAsString();
            List<WebSocketEvent> all = new ArrayList<>( events );
            if( this == INSTANCE ) {
                all.addAll( ServerPluginManager.getInstance().get( WebSocketEvent.class ) );
            }
            for( WebSocketEvent event : all ) {
                if( event.getEventName().equals( name ) ) {
                    JsonElement data = msg.get( "data" );
                    Object input = data == null || data.isJsonNull() ? null : new Json().fromJson( data.toString(), TypeArguments.resolve( event.getClass(), WebSocketEvent.class, 0 ) );
                    event.handle( this, connection, input );
                    return;
                }
            }
            throw new IllegalArgumentException( "unknown event" );
        } catch( IOException | RuntimeException e ) {
            LogManager.getLogger( "WebSocket" ).debug( e );
            connection.sendEvent( "error", Map.of( "event", String.valueOf( name ), "message", String.valueOf( e.getMessage() ) ) );
        }
    }
}
