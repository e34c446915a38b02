/*
 * Runs a task with the maintenance.mode.start job and checks that the persistence enters
 * maintenance mode. A second task, triggered after the first one succeeds, must not run until the
 * mode is ended. The @AfterEach method ends the mode so that later tests do not start in it.
 */
package com.inet.taskplanner;

import static com.inet.taskplanner.PlannerHost.await;
import static com.inet.taskplanner.PlannerHost.q;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.inet.persistence.MaintenanceMode;

/**
 * The job maintenance.mode.start of the Task Planner.
 */
class MaintenanceJobTest extends PlannerHost.Tests {

    @AfterEach
    void end() {
        MaintenanceMode.end();
    }

    @Test
    void maintenanceJobStartsTheModeAndTriggeredRunsWaitForItsEnd() throws Exception {
        host = new PlannerHost( data );
        String start = host.add( q( "{'name':'maintenance','jobs':[{'id':'maintenance.mode.start','properties':{}}]}" ) );
        // The after-task trigger watches the maintenance task with condition 'success', so a
        // successful maintenance run should queue this task.
        host.add( PlannerHost.task( "after", "{'id':'trigger.aftertask','properties':{'sourcetaskid':'" + start + "','condition':'success'}}", null, "{'files':'after.txt=ran'}", out ) );
        host.call( "GET", "task/" + start + "/execute", null );
        host.awaitTask( start, t -> t.contains( "\"progress\":100" ) );
        assertEquals( MaintenanceMode.MAINTENANCE, MaintenanceMode.getState() );
        // For two seconds while the mode is active, the triggered task must not have written its
        // file.
        assertNull( await( out.resolve( "after.txt" ), 2000 ) );
        MaintenanceMode.end();
        // Once the mode ends, the waiting run goes ahead and writes "ran".
        assertEquals( "ran", await( out.resolve( "after.txt" ), 5000 ) );
    }
}
