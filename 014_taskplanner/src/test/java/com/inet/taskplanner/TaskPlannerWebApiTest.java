package com.inet.taskplanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.plugin.internal.PluginHost;
import com.inet.usersandgroups.api.user.FileUserManager;

/**
 * The Task Planner as the host loads it, through its web API /api/taskplanner as the administrator.
 */
class TaskPlannerWebApiTest {

    private static final String SERVER_START = "{\"id\":\"trigger.serverstart\",\"properties\":{}}";

    @TempDir
    Path data;

    @TempDir
    Path out;

    private PluginHost host;

    private void start() throws Exception {
        host = PluginHost.start( data, 0, new Properties() );
        ConfigurationManager.getInstance().getCurrent().put( new ConfigKey( "admin.password", null, String.class ), "secret" );
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    /** @return a task whose job "test.file" makes a file that a save-file action writes as out/&lt;name&gt; */
    private String task( String name, boolean active, String trigger ) throws Exception {
        Files.createDirectories( out.resolve( name ) );
        return "{\"name\":\"" + name + "\",\"active\":" + active + ",\"triggers\":[" + trigger + "],\"jobs\":[{\"id\":\"test.file\",\"properties\":{\"text\":\"" + name
                        + "\"}}],\"resultactions\":[{\"id\":\"result.savefile\",\"properties\":{\"destination\":\"" + out.resolve( name ).toString().replace( '\\', '/' )
                        + "\",\"filenameformat\":\"[filename]\"}}]}";
    }

    private String call( String method, String path, String body, String login ) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + host.getPort() + "/api/taskplanner/" + path ) )
                        .method( method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString( body ) )
                        .header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( login.getBytes( StandardCharsets.UTF_8 ) ) );
        HttpResponse<String> response = HttpClient.newHttpClient().send( request.build(), HttpResponse.BodyHandlers.ofString() );
        return response.statusCode() + " " + response.body();
    }

    private String call( String method, String path, String body ) throws Exception {
        return call( method, path, body, "admin:secret" );
    }

    /** @return the body of a successful GET */
    private String get( String path ) throws Exception {
        String answer = call( "GET", path, null );
        assertTrue( answer.startsWith( "200 " ), path + ": " + answer );
        return answer.substring( 4 );
    }

    private static List<String> guids( String answer ) {
        assertTrue( answer.startsWith( "200 [" ), answer );
        List<String> ids = new ArrayList<>();
        for( Matcher m = Pattern.compile( "\"(\\w+)\"" ).matcher( answer ); m.find(); ) {
            ids.add( m.group( 1 ) );
        }
        return ids;
    }

    /** @return the text of the file the task of this name saved, waiting for it up to the time given */
    private String awaitRun( String name, long millis ) throws Exception {
        Path file = out.resolve( name ).resolve( "run.txt" );
        for( long end = System.currentTimeMillis() + millis; !Files.exists( file ) && System.currentTimeMillis() < end; ) {
            Thread.sleep( 200 );
        }
        return Files.exists( file ) ? Files.readString( file ) : null;
    }

    private static String history( String task ) {
        return task.substring( task.indexOf( "\"history\":" ), task.indexOf( ",\"systemTask\"" ) );
    }

    @Test
    void definitionsListTheFactoriesWithFieldsAndExample() throws Exception {
        start();
        assertTrue( get( "definitions" ).contains( "{\"name\":\"triggers\"" ) );
        String triggers = get( "definitions/triggers" );
        assertTrue( triggers.contains( "{\"id\":\"trigger.time\"" ) && triggers.contains( "{\"id\":\"trigger.aftertask\",\"name\":\"After task\"" ), triggers );
        assertTrue( get( "definitions/jobs" ).contains( "{\"id\":\"test.file\"" ) );
        assertTrue( get( "definitions/series" ).contains( "{\"id\":\"series.folder\"" ) );
        String action = get( "definitions/actions/result.savefile" );
        assertTrue( action.contains( "\"example\":{\"id\":\"result.savefile\"" ) && action.contains( "\"key\":\"destination\"" ), action );
    }

    @Test
    void importedTasksAreListedExportedShownEditedSwitchedRunAndDeleted() throws Exception {
        start();
        List<String> ids = guids( call( "POST", "import", "[" + task( "a", false, "" ) + "," + task( "b", false, "" ) + "]" ) );
        assertEquals( 2, ids.size() );
        ids.addAll( guids( call( "POST", "import", task( "c", false, "" ) ) ) );
        assertEquals( 3, ids.size() );
        String a = ids.get( 0 );
        for( String path : new String[] { "list", "list/all", "export", "export/all" } ) {
            String list = get( path );
            assertTrue( ids.stream().allMatch( id -> list.contains( "\"id\":\"" + id + "\"" ) ), path + ": " + list );
        }
        assertTrue( get( "export" ).contains( "\"jobs\":[{\"id\":\"test.file\"" ) );

        assertEquals( "200 \"" + a + "\"", call( "POST", "task/" + a + "/edit", task( "a2", false, "" ) ) );
        assertTrue( get( "task/" + a ).contains( "\"name\":\"a2\",\"description\":\"\",\"ownerId\":\"00000000000000000000000000000001\",\"active\":false" ) );
        get( "task/" + a + "/activate" );
        assertTrue( get( "task/" + a ).contains( "\"active\":true" ) );
        get( "task/" + a + "/deactivate" );
        assertTrue( get( "task/" + a ).contains( "\"active\":false" ) );
        get( "task/" + a + "/execute" );
        assertEquals( "a2", awaitRun( "a2", 10000 ) );

        get( "task/" + a + "/delete" );
        assertTrue( call( "GET", "task/" + a, null ).startsWith( "404 " ) );
        assertFalse( get( "list" ).contains( a ) );

        String executed = call( "POST", "execute", task( "d", false, "" ) );
        assertTrue( executed.matches( "200 \"\\w+\"" ), executed );
        assertEquals( "d", awaitRun( "d", 10000 ) );
    }

    @Test
    void userWithoutPermissionIsRefusedAndMalformedBodyIsAnError() throws Exception {
        start();
        FileUserManager.get().createUserAccount( "guest", "guest" );
        assertTrue( call( "GET", "list", null, "guest:guest" ).startsWith( "403 " ) );
        assertTrue( call( "POST", "import", task( "x", false, "" ), "guest:guest" ).startsWith( "403 " ) );
        String noTask = "404 {\"error\":\"No content was sent. Send the task description as the request body.\"}";
        assertEquals( noTask, call( "POST", "import", "{\"name\":", "admin:secret" ) );
        assertEquals( noTask, call( "POST", "import", "{\"name\":\"x\",\"triggers\":{}}", "admin:secret" ) );
        String id = guids( call( "POST", "import", task( "y", false, "" ) ) ).get( 0 );
        assertTrue( call( "POST", "task/" + id + "/edit", "[1,", "admin:secret" ).startsWith( "400 {\"error\":" ) );
        assertTrue( call( "POST", "execute", "{\"name\":", "admin:secret" ).startsWith( "400 {\"error\":" ) );
        assertFalse( get( "list" ).contains( "\"name\":\"x\"" ) );
    }

    @Test
    void tasksStayAfterRestartAndActiveOnesAreActiveAgain() throws Exception {
        start();
        List<String> ids = guids( call( "POST", "import", "[" + task( "on", true, SERVER_START ) + "," + task( "off", false, SERVER_START ) + "]" ) );
        host.stop();
        start();
        assertTrue( get( "task/" + ids.get( 0 ) ).contains( "\"name\":\"on\",\"description\":\"\",\"ownerId\":\"00000000000000000000000000000001\",\"active\":true" ) );
        assertTrue( get( "task/" + ids.get( 1 ) ).contains( "\"name\":\"off\",\"description\":\"\",\"ownerId\":\"00000000000000000000000000000001\",\"active\":false" ) );
        assertEquals( "on", awaitRun( "on", 10000 ) );
        assertEquals( null, awaitRun( "off", 1000 ) );
    }

    @Test
    void timeTriggerRunsTheTaskAtItsTimeAndTheRunStaysInItsHistory() throws Exception {
        start();
        long at = ( System.currentTimeMillis() / 60000 + 1 ) * 60000;
        at += at - System.currentTimeMillis() < 5000 ? 60000 : 0;
        String trigger = "{\"id\":\"trigger.time\",\"properties\":{\"start.day\":\"" + at + "\",\"start.time\":\"" + at + "\",\"repeat.select\":\"NONE\"}}";
        String id = guids( call( "POST", "import", task( "timed", true, trigger ) ) ).get( 0 );
        assertEquals( "[]", history( get( "task/" + id ) ).substring( 10 ) );
        assertEquals( "timed", awaitRun( "timed", at - System.currentTimeMillis() + 10000 ) );
        assertTrue( System.currentTimeMillis() >= at );
        Thread.sleep( 500 );
        String history = history( get( "task/" + id ) );
        assertTrue( history.matches( "\"history\":\\[\\{\"start\":\\d+,\"end\":\\d+,\"errors\":\\[\\],.*\"progress\":100}]" ), history );
        host.stop();
        start();
        assertEquals( history, history( get( "task/" + id ) ) );
    }
}
