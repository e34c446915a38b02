package com.inet.taskplanner;

import static com.inet.taskplanner.TaskPlannerMaintenanceTest.send;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.internal.PluginHost;
import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;

/**
 * The setup steps of the Task Planner, run by the setup part at the start.
 */
class TaskPlannerSetupTest {

    @TempDir
    Path data;

    @TempDir
    Path out;

    private PluginHost host;

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void storedTasksWithOldActionsAreMigratedAtStart() throws Exception {
        host = TaskPlannerMaintenanceTest.start( data );
        assertTrue( ServerPluginManager.getInstance().get( PluginActivationInformation.class ).stream()
                        .anyMatch( info -> List.of( "webapi.core" ).equals( info.getPluginsToActivate( Map.of( "taskplanner.webapi", true ) ) ) ) );
        String dir = out.toString().replace( '\\', '/' );
        String id = send( host, "api/taskplanner/import", "{\"name\":\"old\",\"resultactions\":[{\"id\":\"result.savefile\",\"properties\":{\"destination\":\"" + dir + "\",\"filenameformat\":\"[filename]\"}},"
                        + "{\"id\":\"result.email\",\"properties\":{\"prop_receiver\":\"a@127.0.0.1\",\"prop_subject\":\"s\",\"prop_message\":\"<HTML>hi\"}}]}", "admin:secret" ).substring( 6, 31 );
        host.stop();
        // the actions as an older version stored them
        Path tasks = data.resolve( "persistence/usersandgroups/binary/taskplannerusertasks/00000000000000000000000000000001" );
        String stored = Files.readString( tasks );
        Files.writeString( tasks, stored.replace( "result.savefile", "result.filesystem" ).replace( "\"destination\"", "\"destinationDir\"" ).replaceAll( ",?\"prop_plaintext\":\"\\w+\"", "" ) );
        assertTrue( Files.readString( tasks ).contains( "result.filesystem" ) && !Files.readString( tasks ).contains( "prop_plaintext" ) );

        host = TaskPlannerMaintenanceTest.start( data );
        String task = send( host, "api/taskplanner/task/" + id, null, "admin:secret" );
        assertTrue( task.contains( "{\"id\":\"result.savefile\",\"properties\":{\"destination\":\"" + dir + "\"" ), task );
        assertTrue( task.contains( "\"prop_plaintext\":\"false\"" ), task );
        assertTrue( Files.readString( tasks ).contains( "\"prop_plaintext\":\"false\"" ) && !Files.readString( tasks ).contains( "result.filesystem" ) );
    }
}
