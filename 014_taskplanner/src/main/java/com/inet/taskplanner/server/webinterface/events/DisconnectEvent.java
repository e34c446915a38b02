package com.inet.taskplanner.server.webinterface.events;

import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.server.webinterface.WatcherRegistry;

import java.io.IOException;

/**
 * This event will unregister the web socket from
 * {@link com.inet.taskplanner.server.webinterface.WatcherRegistry}, so no
 * events about changed tasks will be passed to the client.
 *
 */
public class DisconnectEvent extends TaskPlannerEvent<Void>
{

    /**
     * This is the same registry that ConnectEvent registers the watcher in.
     */
    private final WatcherRegistry session;

    /**
     * @param session used to unregister the client as watcher
     */
    public DisconnectEvent( WatcherRegistry session )
    {
        this.session = session;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEventName()
    {
        return "taskplanner.disconnect";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isPermissionRequired()
    {
        // No permission is required, so a client can always stop watching; the base handle call is
        // skipped as well.
        return false;
    }

    /**
     * Removes the watcher of the given connection.
     *
     * @see com.inet.taskplanner.server.webinterface.events.TaskPlannerEvent#execute(com.inet.taskplanner.server.internalapi.TaskPlannerForUsers,
     *      java.lang.Void,
     *      com.inet.http.websocket.WebSocketEventHandler,
     *      com.inet.http.websocket.WebsocketConnection)
     */
    @Override
    public void execute( TaskPlannerForUsers taskPlanner, Void input, WebSocketEventHandler eventHandler,
                         WebsocketConnection connection ) throws IOException
    {
        // Watchers are keyed by the polling ID, the same key that ConnectEvent uses when it
        // creates them.
        session.removeWatcher( connection.getPollingID() );
    }

}
