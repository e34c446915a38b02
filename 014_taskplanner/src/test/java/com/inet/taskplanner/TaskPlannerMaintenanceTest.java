package com.inet.taskplanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.id.GUID;
import com.inet.plugin.internal.PluginHost;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.usersandgroups.api.user.FileUserManager;

/**
 * The Task Planner's maintenance page and its handlers over HTTP, as the administrator.
 */
class TaskPlannerMaintenanceTest {

    @TempDir
    Path data;

    private PluginHost host;

    @AfterEach
    void stop() {
        host.stop();
    }

    /** @return the status and the body of the answer */
    static String send( PluginHost host, String path, String body, String login ) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + host.getPort() + "/" + path ) )
                        .method( body == null ? "GET" : "POST", body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString( body ) )
                        .header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( login.getBytes( StandardCharsets.UTF_8 ) ) );
        HttpResponse<String> response = HttpClient.newHttpClient().send( request.build(), HttpResponse.BodyHandlers.ofString() );
        return response.statusCode() + " " + response.body();
    }

    /** Starts the host with the administrator admin:secret. */
    static PluginHost start( Path data ) throws Exception {
        PluginHost host = PluginHost.start( data, 0, new Properties() );
        ConfigurationManager.getInstance().getCurrent().put( new ConfigKey( "admin.password", null, String.class ), "secret" );
        return host;
    }

    private String handler( String name, String input ) throws Exception {
        return send( host, "maintenance/taskplanner_maintenance_" + name, input, "admin:secret" );
    }

    private String tasksOf( GUID user ) throws Exception {
        return handler( "gettasksofuser", "{\"userId\":\"" + user + "\"}" );
    }

    @Test
    void administratorSeesOwnersAndMovesActivatesAndDeletesTheirTasks() throws Exception {
        host = start( data );
        GUID alice = FileUserManager.get().createUserAccount( "alice", "a", TaskPlanner.PERMISSION_TASKPLANNER );
        GUID bob = FileUserManager.get().createUserAccount( "bob", "b", TaskPlanner.PERMISSION_TASKPLANNER );
        assertTrue( send( host, "maintenance", null, "admin:secret" ).contains( "href=\"weblib/taskplanner_maintenance/taskplanner_maintenance.html\"" ) );
        assertTrue( send( host, "weblib/taskplanner_maintenance/taskplanner_maintenance.html", null, "" ).contains( "<script src=\"../maintenance.js\">" ) );
        assertTrue( send( host, "weblib/maintenance.js", null, "" ).contains( "taskplanner_maintenance_getfromuser" ) );
        assertEquals( "200 {\"havePermissions\":true,\"haveAnyTasks\":false}", handler( "checkpermissions", "null" ) );

        String ids = send( host, "api/taskplanner/import", "[{\"name\":\"one\"},{\"name\":\"two\"}]", "alice:a" );
        assertTrue( ids.startsWith( "200 [" ), ids );
        String one = ids.substring( 6, ids.indexOf( '"', 6 ) );
        String owners = handler( "getfromuser", "{\"searchTerm\":\"AL\",\"requestNumber\":1,\"isFromRequest\":true,\"targetSize\":10,\"currentSize\":0}" );
        assertEquals( "200 {\"users\":[{\"displayName\":\"alice\",\"userId\":\"" + alice + "\"}],\"requestNumber\":1,\"totalCount\":1,\"haveSystemTaskPermission\":true}", owners );
        String page = handler( "getfromuser", "{\"searchTerm\":\"\",\"requestNumber\":2,\"isFromRequest\":false,\"targetSize\":1,\"currentSize\":1}" );
        assertTrue( page.startsWith( "200 {\"users\":[{" ) && page.contains( "\"requestNumber\":2,\"totalCount\":1" ), page );
        assertTrue( handler( "getfromuser", "{\"searchTerm\":\"bo\",\"requestNumber\":3,\"isFromRequest\":false,\"targetSize\":5,\"currentSize\":0}" ).contains( bob.toString() ) );

        handler( "activatetasks", "{\"fromUserId\":\"" + alice + "\",\"taskIds\":[\"" + one + "\"]}" );
        assertTrue( tasksOf( alice ).matches( "200 \\{\"tasks\":\\[\\{.*\"name\":\"one\",.*\"active\":\"true\".*\"name\":\"two\".*\"noTaskPermission\":false}" ), tasksOf( alice ) );
        assertEquals( "200 {\"havePermissions\":true,\"haveAnyTasks\":true}", handler( "checkpermissions", "null" ) );
        handler( "deactivatetasks", "{\"fromUserId\":\"" + alice + "\",\"taskIds\":[\"" + one + "\"]}" );
        assertTrue( !tasksOf( alice ).contains( "\"active\":\"true\"" ) );

        assertEquals( "200 null", handler( "movetasks", "{\"fromUserId\":\"" + alice + "\",\"toUserId\":\"" + bob + "\",\"taskIds\":[\"" + one + "\"]}" ) );
        assertTrue( tasksOf( bob ).contains( "\"name\":\"one\"" ) && !tasksOf( alice ).contains( "\"name\":\"one\"" ) );
        String moved = tasksOf( bob ).replaceAll( ".*\"taskId\":\"(\\w+)\".*", "$1" );
        handler( "deletetasks", "{\"fromUserId\":\"" + bob + "\",\"taskIds\":[\"" + moved + "\"]}" );
        assertEquals( "200 {\"tasks\":[],\"noTaskPermission\":false}", tasksOf( bob ) );

        assertTrue( send( host, "maintenance/taskplanner_maintenance_gettasksofuser", "{\"userId\":\"" + alice + "\"}", "alice:a" ).startsWith( "403 " ) );
        assertTrue( handler( "gettasksofuser", "{\"userId\":\"" + GUID.generateNew() + "\"}" ).startsWith( "400 {\"error\":" ) );
    }
}
