/*
 * Drives the /api/taskplanner web API of a PlannerHost that start creates before each test;
 * host.call answers the status and body as one string. Tasks are built by task, whose job writes
 * out/<name>.txt, so a run is observed by waiting for that file. The tests import, add, edit,
 * switch, run and delete tasks, and check refusals and malformed bodies. They also stop and start
 * the same host to show that tasks, their active state and their run history are kept.
 */
package com.inet.taskplanner;

import static com.inet.taskplanner.PlannerHost.await;
import static com.inet.taskplanner.PlannerHost.q;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.inet.usersandgroups.api.user.FileUserManager;

/**
 * The jobs of the web API /api/taskplanner, as the administrator, and the tasks and their history across a restart.
 */
class TaskPlannerWebApiTest extends PlannerHost.Tests {

    @BeforeEach
    void start() throws Exception {
        // Each test gets a new host over data; the restart tests stop and start this same
        // instance.
        host = new PlannerHost( data );
    }

    /** @return a task whose run writes out/&lt;name&gt;.txt with its name, or fails with the message given */
    private String task( String name, boolean active, String trigger, String fail ) {
        // The job uses single-quoted JSON like the rest of this test's task text; a non-null fail
        // adds a 'fail' member that makes the run fail with that message.
        String job = "{'files':'" + name + ".txt=" + name + "'" + ( fail == null ? "" : ",'fail':'" + fail + "'" ) + "}";
        // PlannerHost.task produces an active task, and replacing the "active":true text sets the
        // flag that was asked for.
        return PlannerHost.task( name, trigger, null, job, out ).replace( "\"active\":true", "\"active\":" + active );
    }

    /** @return the body of the successful GET of /api/taskplanner/path */
    private String ok( String path ) throws Exception {
        String answer = host.call( "GET", path, null );
        // Asserts status 200, then drops the four characters "200 " so only the body is left.
        assertTrue( answer.startsWith( "200 " ), path + ": " + answer );
        return answer.substring( 4 );
    }

    private static List<String> guids( String answer ) {
        assertTrue( answer.startsWith( "200 [" ), answer );
        List<String> ids = new ArrayList<>();
        // Collects every quoted run of word characters; for an answer that is an array of ids,
        // this is each id in order.
        for( Matcher m = Pattern.compile( "\"(\\w+)\"" ).matcher( answer ); m.find(); ) {
            ids.add( m.group( 1 ) );
        }
        return ids;
    }

    private static String history( String task ) {
        // Cuts from the history key up to the systemTask key, so it relies on history coming
        // before systemTask in the task's JSON.
        return task.substring( task.indexOf( "\"history\":" ), task.indexOf( ",\"systemTask\"" ) );
    }

    @Test
    void definitionsListTheFactoriesWithFieldsAndExample() throws Exception {
        // The definitions root names the groups, each group path lists its factories, and
        // actions/<id> adds the fields and an example.
        assertTrue( ok( "definitions" ).contains( "{\"name\":\"triggers\"" ) );
        String triggers = ok( "definitions/triggers" );
        assertTrue( triggers.contains( "{\"id\":\"trigger.time\"" ) && triggers.contains( "{\"id\":\"trigger.aftertask\",\"name\":\"After task\"" ), triggers );
        assertTrue( ok( "definitions/jobs" ).contains( "{\"id\":\"test.results\"" ) );
        assertTrue( ok( "definitions/series" ).contains( "{\"id\":\"series.folder\"" ) );
        String action = ok( "definitions/actions/result.savefile" );
        assertTrue( action.contains( "\"example\":{\"id\":\"result.savefile\"" ) && action.contains( "\"key\":\"destination\"" ), action );
    }

    @Test
    void importedTasksAreListedExportedShownEditedSwitchedRunAndDeleted() throws Exception {
        // import takes an array and answers the new ids; add creates a third task, and each of the
        // four list and export paths must show all three.
        List<String> ids = guids( host.call( "POST", "import", "[" + task( "a", false, "", null ) + "," + task( "b", false, "", null ) + "]" ) );
        assertEquals( 2, ids.size() );
        ids.add( host.add( task( "c", false, "", null ) ) );
        String a = ids.get( 0 );
        for( String path : new String[] { "list", "list/all", "export", "export/all" } ) {
            String list = ok( path );
            assertTrue( ids.stream().allMatch( id -> list.contains( "\"id\":\"" + id + "\"" ) ), path + ": " + list );
        }
        assertTrue( ok( "export" ).contains( "\"jobs\":[{\"id\":\"test.results\"" ) );

        // edit answers the same id; the new body renames the task, adds a failing job and keeps it
        // inactive.
        assertEquals( "200 \"" + a + "\"", host.call( "POST", "task/" + a + "/edit", task( "a2", false, "", "broken" ) ) );
        assertTrue( host.get( a ).contains( "\"name\":\"a2\",\"description\":\"\",\"ownerId\":\"00000000000000000000000000000001\",\"active\":false" ) );
        // activate, execute and deactivate are plain GETs on the task's path.
        ok( "task/" + a + "/activate" );
        assertTrue( host.get( a ).contains( "\"active\":true" ) );
        ok( "task/" + a + "/execute" );
        // The failed run's errors carry the message that was given as fail.
        String failed = host.awaitTask( a, t -> t.contains( "broken\"]" ) );
        assertTrue( failed.contains( "\"errors\":[\"The job failed: The task could not be run: broken\"]" ), failed );
        // The same task again, now active and without the fail member, so the next run writes
        // a2.txt and reaches COMPLETED.
        host.call( "POST", "task/" + a + "/edit", task( "a2", true, "", null ) );
        ok( "task/" + a + "/execute" );
        assertEquals( "a2", await( out.resolve( "a2.txt" ), 10000 ) );
        String completed = host.awaitTask( a, t -> t.contains( "\"status\":\"COMPLETED\"" ) );
        assertTrue( completed.contains( "\"status\":\"COMPLETED\"" ), completed );
        ok( "task/" + a + "/deactivate" );
        assertTrue( host.get( a ).contains( "\"active\":false" ) );

        ok( "task/" + a + "/delete" );
        // A deleted task answers 404 and no longer appears in the list.
        assertTrue( host.call( "GET", "task/" + a, null ).startsWith( "404 " ) );
        assertFalse( ok( "list" ).contains( a ) );

        // POST execute runs the task in the body and answers a quoted id; the written d.txt shows
        // that the run happened.
        assertTrue( host.call( "POST", "execute", task( "d", false, "", null ) ).matches( "200 \"\\w+\"" ) );
        assertEquals( "d", await( out.resolve( "d.txt" ), 10000 ) );
    }

    @Test
    void userWithoutPermissionIsRefusedAndMalformedBodyIsAnError() throws Exception {
        // guest has no task planner permission, so even the list is refused with 403.
        FileUserManager.get().createUserAccount( "guest", "guest" );
        assertTrue( PlannerHost.send( "GET", "api/taskplanner/list", null, "guest:guest" ).startsWith( "403 " ) );

        // Import answers 404 with this message both for a truncated body and for a task whose
        // triggers is an object, while edit and execute answer 400 with an error for a bad body.
        String noTask = "404 {\"error\":\"No content was sent. Send the task description as the request body.\"}";
        assertEquals( noTask, host.call( "POST", "import", "{\"name\":" ) );
        assertEquals( noTask, host.call( "POST", "import", q( "{'name':'x','triggers':{}}" ) ) );
        String id = host.add( task( "y", false, "", null ) );
        assertTrue( host.call( "POST", "task/" + id + "/edit", "[1," ).startsWith( "400 {\"error\":" ) );
        assertTrue( host.call( "POST", "execute", "{\"name\":" ).startsWith( "400 {\"error\":" ) );
        // The refused import of x stored nothing.
        assertFalse( ok( "list" ).contains( "\"name\":\"x\"" ) );
    }

    @Test
    void tasksStayAfterRestartAndActiveOnesAreActiveAgain() throws Exception {
        // Both tasks use the server-start trigger, so after the restart only the active one may
        // run.
        String start = "{'id':'trigger.serverstart','properties':{}}";
        List<String> ids = guids( host.call( "POST", "import", "[" + task( "on", true, start, null ) + "," + task( "off", false, start, null ) + "]" ) );
        host.stop();
        host.start();
        // Name, owner and active flag of both tasks survive the restart.
        assertTrue( host.get( ids.get( 0 ) ).contains( "\"name\":\"on\",\"description\":\"\",\"ownerId\":\"00000000000000000000000000000001\",\"active\":true" ) );
        assertTrue( host.get( ids.get( 1 ) ).contains( "\"name\":\"off\",\"description\":\"\",\"ownerId\":\"00000000000000000000000000000001\",\"active\":false" ) );
        assertEquals( "on", await( out.resolve( "on.txt" ), 10000 ) );
        // The 1 s wait gives the inactive task time to run if it wrongly would; no file may
        // appear.
        assertNull( await( out.resolve( "off.txt" ), 1000 ) );
    }

    @Test
    void timeTriggerRunsTheTaskAtItsTimeAndTheRunStaysInItsHistory() throws Exception {
        // Rounds up to the next full minute; if that is under 5 s away, one more minute is added.
        // For example, at 12:00:57 the target 12:01:00 becomes 12:02:00, which leaves time to add
        // the task first.
        long at = ( System.currentTimeMillis() / 60000 + 1 ) * 60000;
        at += at - System.currentTimeMillis() < 5000 ? 60000 : 0;
        String id = host.add( task( "timed", true, "{'id':'trigger.time','properties':{'start.day':'" + at + "','start.time':'" + at + "','repeat.select':'NONE'}}", null ) );
        // No run is recorded before the time comes.
        assertEquals( "\"history\":[]", history( host.get( id ) ) );
        // Waits until 10 s past the target time.
        assertEquals( "timed", await( out.resolve( "timed.txt" ), at - System.currentTimeMillis() + 10000 ) );
        assertTrue( System.currentTimeMillis() >= at );
        String history = history( host.awaitTask( id, t -> t.contains( "\"progress\":100" ) ) );
        // Exactly one run, with start, end, an empty error list and progress 100.
        assertTrue( history.matches( "\"history\":\\[\\{\"start\":\\d+,\"end\":\\d+,\"errors\":\\[\\],.*\"progress\":100}]" ), history );
        host.stop();
        host.start();
        // After a restart, the stored history is identical to the one read before.
        assertEquals( history, history( host.get( id ) ) );
    }
}
