package com.inet.taskplanner;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.TaskPlanner;

/**
 * A running task of the Task Planner is cancelled.
 */
class CancelTest {

    @TempDir
    Path data;

    @TempDir
    Path out;

    private PlannerHost host;

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void runningTaskIsCancelledAndItsHistorySaysSo() throws Exception {
        host = new PlannerHost( data );
        String id = host.add( PlannerHost.task( "long", "", null, "{'sleep':'60000','files':'never.txt=x'}", out ) );
        host.call( "GET", "task/" + id + "/execute", null );
        assertTrue( host.awaitTask( id, t -> t.contains( "\"status\":\"RUNNING\"" ) ).contains( "\"status\":\"RUNNING\"" ) );
        long start = System.currentTimeMillis();
        TaskPlanner.getInstance().cancelTask( GUID.valueOf( id ), true );
        String task = host.awaitTask( id, t -> t.contains( "\"progress\":100" ) );
        assertTrue( System.currentTimeMillis() - start < 10000 );
        assertTrue( task.contains( "\"errors\":[\"Task long was terminated by " ), task );
        assertTrue( !out.resolve( "never.txt" ).toFile().exists() );
    }
}
