package com.inet.taskplanner;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import com.inet.id.GUID;
import com.inet.plugin.internal.PluginHost;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The host with the Task Planner as the component tests start it: settings in the configuration of the data folder,
 * the web API /api/taskplanner as the administrator. JSON is written with ' for ". The tests of other modules use
 * {@link #run}, {@link #runTask} and {@link #send} (this module's test-jar).
 */
public class PlannerHost {

    /** What the tests of the host share: the data folder, a folder for results and the host a test starts, stopped after it. */
    abstract static class Tests {

        @TempDir
        Path data;

        @TempDir
        Path out;

        PlannerHost host;

        @AfterEach
        void stop() {
            host.stop();
        }
    }

    private final Path data;

    private PluginHost host;

    /**
     * Starts the host.
     * @param data the data folder
     * @param settings further settings key=value of the configuration
     * @throws Exception if the start fails
     */
    PlannerHost( Path data, String... settings ) throws Exception {
        this.data = data;
        Path config = data.resolve( "configuration/System/Default.properties" );
        Files.createDirectories( config.getParent() );
        Files.writeString( config, "admin.password=secret\n" + String.join( "\n", settings ) + "\n" );
        start();
    }

    void start() throws Exception {
        host = PluginHost.start( data, 0, new Properties() );
    }

    void stop() {
        host.stop();
    }

    /**
     * Runs the task, after its validation, as the administrator in the host that is started.
     * @return the errors of the run in the task's history
     */
    public static List<String> run( TaskDefinition task, Map<String, String> placeholders ) throws Exception {
        task.validate();
        GUID id = TaskPlanner.getInstance().addTask( task, UserManager.MASTER_ACCOUNT_ID );
        try {
            TaskPlanner.getInstance().executeTask( id, placeholders ).get( 30, TimeUnit.SECONDS );
        } catch( ExecutionException e ) {
            // a failing job fails the run: its error is in the history
        }
        return TaskPlanner.getInstance().getTaskExecution( id ).getExecutionHistory().getLastExecutions().get( 0 ).getErrors();
    }

    /**
     * Starts the host, runs a task of the job test.results (see {@link ResultsJobPlugin}) and the given action, stops
     * the host.
     * @return the errors of the run in the task's history
     */
    public static List<String> runTask( Path data, Map<String, String> job, String action, Map<String, String> actionProperties ) throws Exception {
        PlannerHost host = new PlannerHost( data );
        try {
            return run( new TaskDefinition( "test" ).addJob( new JobDefinition( "test.results", job ) ).addResultAction( new ResultActionDefinition( action, actionProperties ) ),
                        Map.of() );
        } finally {
            host.stop();
        }
    }

    /** @return JSON with ' turned into " */
    static String q( String json ) {
        return json.replace( '\'', '"' );
    }

    /**
     * @return a task of the job test.results with the properties given (JSON), whose results result.savefile writes
     *         into the folder by their name
     */
    static String task( String name, String trigger, String series, String jobProperties, Path folder ) {
        return q( "{'name':'" + name + "','active':true,'triggers':[" + trigger + "]" + ( series == null ? "" : ",'series':" + series )
                        + ",'jobs':[{'id':'test.results','properties':" + jobProperties + "}],'resultactions':[{'id':'result.savefile','properties':{'destination':'"
                        + folder.toString().replace( '\\', '/' ) + "','filenameformat':'[filename]'}}]}" );
    }

    /** @return status and body of the answer of /api/taskplanner/path */
    String call( String method, String path, String body ) throws Exception {
        return send( method, "api/taskplanner/" + path, body, "admin:secret" );
    }

    /**
     * @param login name:password of the user, null for none
     * @return status and body of the answer of the started host to /path
     */
    public static String send( String method, String path, String body, String login ) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + PluginHost.getCurrent().getPort() + "/" + path ) )
                        .method( method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString( body ) );
        if( login != null ) {
            request.header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( login.getBytes( StandardCharsets.UTF_8 ) ) );
        }
        HttpResponse<String> response = HttpClient.newHttpClient().send( request.build(), HttpResponse.BodyHandlers.ofString() );
        return response.statusCode() + " " + response.body();
    }

    /** @return the id of the task imported */
    String add( String task ) throws Exception {
        String answer = call( "POST", "import", task );
        assertTrue( answer.matches( "200 \\[\"\\w+\"]" ), answer );
        return answer.substring( 6, answer.length() - 2 );
    }

    /** @return the description of the task, as the web API shows it */
    String get( String id ) throws Exception {
        String answer = call( "GET", "task/" + id, null );
        assertTrue( answer.startsWith( "200 " ), answer );
        return answer.substring( 4 );
    }

    /** @return the text of the file once it is there, null if it does not come within the time */
    static String await( Path file, long millis ) throws Exception {
        for( long end = System.currentTimeMillis() + millis; !Files.exists( file ) && System.currentTimeMillis() < end; ) {
            Thread.sleep( 100 );
        }
        Thread.sleep( 100 );
        return Files.exists( file ) ? Files.readString( file ) : null;
    }

    /** @return the description of the task once it matches, else the last one */
    String awaitTask( String id, Predicate<String> done ) throws Exception {
        String task = get( id );
        for( long end = System.currentTimeMillis() + 20000; !done.test( task ) && System.currentTimeMillis() < end; task = get( id ) ) {
            Thread.sleep( 100 );
        }
        return task;
    }
}
