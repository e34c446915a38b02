/*
 * Opens the host's /websocket with java.net.http, as the page does, and checks the Task Planner
 * events that arrive. connect adds an optional Basic log-in and the polling id page1, and its
 * listener joins partial text messages into whole frames collected in frames. await scans those
 * frames for a given event. The tests send connect and disconnect events over the socket, cause
 * changes through tp.call, and look for the matching frames.
 */
package com.inet.taskplanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.template.TaskTemplateDefinition;
import com.inet.taskplanner.server.api.template.TaskTemplateDefinitionImpl;
import com.inet.usersandgroups.api.user.FileUserManager;

/**
 * The Task Planner's events on the host's websocket /websocket, as the page opens it (with its polling id and the
 * user's log-in).
 */
class TaskPlannerWebSocketTest extends TaskPlannerPage.Tests {

    /** the frames the server sent */
    private final List<String> frames = new CopyOnWriteArrayList<>();

    private WebSocket connect( String login ) throws Exception {
        WebSocket.Builder builder = HttpClient.newHttpClient().newWebSocketBuilder();
        if( login != null ) {
            // The user:password log-in is sent Base64 encoded as HTTP Basic authentication; with a
            // null login the socket opens without one.
            builder.header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( login.getBytes( StandardCharsets.UTF_8 ) ) );
        }
        // pollingID=page1 ties the socket to the page id that the first test's viewoptions call
        // names.
        return builder.buildAsync( URI.create( "ws://127.0.0.1:" + tp.host.getPort() + "/websocket?pollingID=page1" ), new WebSocket.Listener() {
            // Holds the parts of one text message until its last part arrives.
            private final StringBuilder text = new StringBuilder();

            @Override
            public CompletionStage<?> onText( WebSocket socket, CharSequence part, boolean last ) {
                text.append( part );
                // A message may come in several parts; only when last is true is the whole text
                // stored and the buffer cleared for the next message.
                if( last ) {
                    frames.add( text.toString() );
                    text.setLength( 0 );
                }
                // The client delivers no further messages until more are requested, so each call
                // asks for one more.
                socket.request( 1 );
                // Returning null lets the client reclaim the part at once, which is fine since it
                // was already appended to text.
                return null;
            }
        } ).get( 10, TimeUnit.SECONDS );
    }

    /** @return the data of the first frame of the event that holds the text, waiting for it up to 10 seconds */
    private JsonObject await( String event, String text ) throws InterruptedException {
        // Polls every 50 ms for up to 10 s; an empty text matches any frame of the event.
        for( long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep( 50 ) ) {
            for( String frame : frames ) {
                // Each frame begins with its event name, so the prefix selects the event and
                // contains checks the detail.
                if( frame.startsWith( "{\"event\":\"" + event + "\"" ) && frame.contains( text ) ) {
                    return JsonParser.parseString( frame ).getAsJsonObject().getAsJsonObject( "data" );
                }
            }
        }
        throw new AssertionError( "no " + event + " with " + text + " in " + frames );
    }

    @Test
    void connectAnswersTheInitialDataAndPagesThenChangesArriveUntilDisconnect() throws Exception {
        ServerPluginManager.getInstance().register( TaskTemplateDefinition.class, new TaskTemplateDefinitionImpl( "test.template", TaskPlannerServerPlugin.MSG,
                        "taskplannerModuleName", "taskplannerModuleDescription", new TaskDefinition( "template" ), List.of() ) );
        List<String> ids = new ArrayList<>();
        // 51 saved tasks, one more than the initial data carries.
        for( int i = 0; i < 51; i++ ) {
            ids.add( tp.save( "t" + i ) );
        }
        WebSocket socket = connect( "admin:secret" );
        socket.sendText( "{\"event\":\"taskplanner.connect\"}", true );
        JsonObject initial = await( "taskplanner.initialdata", "" );
        // initialdata holds the first 50 tasks, and the one left over follows in a tasklistchanged
        // event.
        assertEquals( 50, initial.getAsJsonArray( "tasks" ).size() );
        String names = initial.toString();
        for( String part : new String[] { "\"admin\":true", "\"availableTrigger\":[{\"id\":\"trigger.time\"", "\"id\":\"test.results\",\"name\"", "\"id\":\"series.folder\",\"name\"",
                        "\"id\":\"result.savefile\",\"name\"", "\"viewOptions\":{\"filtering_displayAllUser\":\"true\"}", "\"taskTemplates\":[{\"key\":\"test.template\"",
                        "\"executionQualifications\":[{\"key\":" } ) {
            assertTrue( names.contains( part ), part + " in " + names );
        }
        assertEquals( 1, await( "taskplanner.tasklistchanged", "" ).getAsJsonArray( "tasks" ).size() );

        // Running a task sends a taskchanged event for it and progress events with its id.
        tp.call( "taskplanner.executetask", "{\"id\":\"" + ids.get( 0 ) + "\"}" );
        assertEquals( ids.get( 0 ), await( "taskplanner.taskchanged", ids.get( 0 ) ).getAsJsonObject( "task" ).get( "id" ).getAsString() );
        await( "taskplanner.taskprogress", "{\"id\":\"" + ids.get( 0 ) + "\"" );

        // View options sent with this socket's polling id make the server reset that page's task
        // list.
        tp.call( "taskplanner.viewoptions", "{\"pollingID\":\"page1\",\"viewOptions\":{\"filtering_displayAllUser\":\"false\"}}" );
        await( "taskplanner.tasklistchanged", "\"resetTaskList\":true" );

        // The pause lets the server handle the disconnect before frames is cleared, so frames sent
        // earlier do not count.
        socket.sendText( "{\"event\":\"taskplanner.disconnect\"}", true );
        Thread.sleep( 500 );
        frames.clear();
        tp.call( "taskplanner.executetask", "{\"id\":\"" + ids.get( 1 ) + "\"}" );
        // Waits for t1's run to write its file and then 1.5 s more, so any event of that run would
        // have arrived; none may.
        for( long end = System.currentTimeMillis() + 10000; !Files.exists( out.resolve( "t1/run.txt" ) ) && System.currentTimeMillis() < end; ) {
            Thread.sleep( 100 );
        }
        Thread.sleep( 1500 );
        assertTrue( Files.exists( out.resolve( "t1/run.txt" ) ) );
        assertEquals( List.of(), frames );
    }

    @Test
    void connectWithoutLogInOrPermissionIsRefused() throws Exception {
        FileUserManager.get().createUserAccount( "guest", "guest" );
        // A null login means no log-in at all; guest is logged in but lacks the permission.
        for( String login : new String[] { null, "guest:guest" } ) {
            frames.clear();
            connect( login ).sendText( "{\"event\":\"taskplanner.connect\"}", true );
            // Each refusal is an error frame that names the connect event, and it must be the only
            // frame received.
            await( "error", "\"event\":\"taskplanner.connect\"" );
            assertEquals( 1, frames.size(), frames.toString() );
        }
    }
}
