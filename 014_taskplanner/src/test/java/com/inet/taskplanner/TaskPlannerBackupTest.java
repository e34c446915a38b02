package com.inet.taskplanner;

import static com.inet.taskplanner.TaskPlannerMaintenanceTest.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.lib.util.IOFunctions;
import com.inet.plugin.internal.PluginHost;

/**
 * The backup task taskplanner.executionhistory, run by the maintenance's backup and restore.
 */
class TaskPlannerBackupTest {

    @TempDir
    Path data;

    private PluginHost host;

    @AfterEach
    void stop() {
        host.stop();
    }

    /** @return the history of the task, waiting up to 10 s for a finished run if one is expected */
    private String history( String id, boolean run ) throws Exception {
        String task = "";
        for( int i = 0; i < 50 && !( task.contains( "\"end\":" ) || !run && task.startsWith( "200 " ) ); i++, Thread.sleep( run ? 200 : 0 ) ) {
            task = send( host, "api/taskplanner/task/" + id, null, "admin:secret" );
        }
        return task.substring( task.indexOf( "\"history\":" ), task.indexOf( ']', task.indexOf( "\"history\":" ) ) + 1 );
    }

    @Test
    void executionHistoryIsBackedUpAndRestored() throws Exception {
        host = TaskPlannerMaintenanceTest.start( data );
        String id = send( host, "api/taskplanner/import", "{\"name\":\"run\",\"jobs\":[{\"id\":\"test.file\",\"properties\":{\"text\":\"x\"}}]}", "admin:secret" ).substring( 6, 31 );
        send( host, "api/taskplanner/task/" + id + "/execute", null, "admin:secret" );
        String history = history( id, true );
        assertTrue( history.contains( "\"end\":" ), history );

        String backup = send( host, "maintenance/backup", "", "admin:secret" );
        assertTrue( backup.matches( "200 \\{\"file\":\"backup-[-\\d]+\\.zip\",\"details\":\\{\"taskplanner.executionhistory\":\\[\".+\"]}}" ), backup );
        host.stop();
        IOFunctions.deleteDir( data.resolve( "persistence/taskplanner/executionhistory" ) );
        host = TaskPlannerMaintenanceTest.start( data );
        assertEquals( "\"history\":[]", history( id, false ) );

        String file = backup.substring( 13, backup.indexOf( ".zip" ) + 4 );
        assertEquals( "200 {\"taskplanner.executionhistory\":\"restored\"}", send( host, "maintenance/restore", "{\"file\":\"" + file + "\"}", "admin:secret" ) );
        host.stop();
        host = TaskPlannerMaintenanceTest.start( data );
        assertEquals( history, history( id, false ) );
    }
}
