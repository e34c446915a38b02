/*
 * Starts a task whose job sleeps for a minute before it writes a file, then cancels it while it
 * runs. The test checks that the cancellation ends the run within ten seconds, that the history
 * records a termination error and that the file is never written.
 */
package com.inet.taskplanner;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.TaskPlanner;

/**
 * A running task of the Task Planner is cancelled.
 */
class CancelTest extends PlannerHost.Tests {

    @Test
    void runningTaskIsCancelledAndItsHistorySaysSo() throws Exception {
        host = new PlannerHost( data );
        // The trigger list is empty, so only the execute call below starts the task; 'sleep' keeps
        // the job busy for 60000 ms before it writes never.txt.
        String id = host.add( PlannerHost.task( "long", "", null, "{'sleep':'60000','files':'never.txt=x'}", out ) );
        host.call( "GET", "task/" + id + "/execute", null );
        assertTrue( host.awaitTask( id, t -> t.contains( "\"status\":\"RUNNING\"" ) ).contains( "\"status\":\"RUNNING\"" ) );
        long start = System.currentTimeMillis();
        TaskPlanner.getInstance().cancelTask( GUID.valueOf( id ), true );
        String task = host.awaitTask( id, t -> t.contains( "\"progress\":100" ) );
        // The ten-second limit sits far below the 60-second sleep, so passing shows the job was
        // stopped rather than left to finish.
        assertTrue( System.currentTimeMillis() - start < 10000 );
        assertTrue( task.contains( "\"errors\":[\"Task long was terminated by " ), task );
        assertTrue( !out.resolve( "never.txt" ).toFile().exists() );
    }
}
