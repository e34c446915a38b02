/*
 * Checks each trigger kind of the Task Planner on a PlannerHost that every test creates itself,
 * some with extra settings. Tasks are added through the web API, and each task's job writes
 * out/<name>.txt, so a trigger firing is observed by waiting for that file. The first test asks
 * the trigger.time factory directly for the next three run times of each repeat kind. The others
 * let real triggers fire on time, on a cron expression, on low memory, on file changes, on server
 * stop and start, and after another task.
 */
package com.inet.taskplanner;

import static com.inet.taskplanner.PlannerHost.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;

/**
 * Each trigger of the Task Planner runs a task created through the web API.
 */
class TriggersTest extends PlannerHost.Tests {

    /** @return a task whose run writes out/&lt;name&gt;.txt with the text given (placeholders allowed) */
    private String task( String name, String trigger, String text ) {
        // Placeholders such as {memsize}, {initiator} and {appversion} in text are filled in when
        // the job runs, as the tests below check.
        return PlannerHost.task( name, trigger, null, "{'files':'" + name + ".txt=" + text + "'}", out );
    }

    private static String time( ZonedDateTime start, String repeat, String more ) {
        // The same epoch milliseconds serve as start day and start time; more is appended as is,
        // so it must begin with a comma.
        long at = start.toInstant().toEpochMilli();
        return "{'id':'trigger.time','properties':{'start.day':'" + at + "','start.time':'" + at + "','repeat.select':'" + repeat + "'" + more + "}}";
    }

    /** @return the next three runs the factory of trigger.time computes, as day of month and month */
    private static String nextRuns( ZonedDateTime start, String repeat, String... more ) {
        // Start day and start time both carry the start instant; more is read as key and value
        // pairs.
        Map<String, String> properties = new HashMap<>( Map.of( "start.day", "" + start.toInstant().toEpochMilli(), "start.time", "" + start.toInstant().toEpochMilli(), "repeat.select", repeat ) );
        for( int i = 0; i < more.length; i += 2 ) {
            properties.put( more[i], more[i + 1] );
        }
        // The factory is looked up in the plug-in manager, so the host must already be created.
        TriggerFactory<?> factory = ServerPluginManager.getInstance().getSingleInstanceByName( TriggerFactory.class, "trigger.time", false );
        List<ZonedDateTime> runs = factory.getNextExecutionTimes( new TriggerDefinition( "trigger.time", properties ) );
        StringBuilder text = new StringBuilder();
        for( ZonedDateTime run : runs ) {
            // Every run keeps the start's time of day, 10:30.
            assertEquals( "10:30", run.toLocalTime().toString(), repeat );
            // Each run becomes day.month, with .year added only outside 2030, for example 15.1 or
            // 15.1.2031.
            text.append( text.length() > 0 ? " " : "" ).append( run.getDayOfMonth() ).append( '.' ).append( run.getMonthValue() ).append( run.getYear() == 2030 ? "" : "." + run.getYear() );
        }
        return text.toString();
    }

    @Test
    void timeTriggerComputesTheNextRunsOfEachRepeatKind() throws Exception {
        host = new PlannerHost( data );
        ZonedDateTime start = ZonedDateTime.of( 2030, 1, 15, 10, 30, 0, 0, ZoneId.systemDefault() ); // a Tuesday
        // NONE yields the single start run.
        assertEquals( "15.1", nextRuns( start, "NONE" ) );
        assertEquals( "15.1 16.1 17.1", nextRuns( start, "DAILY" ) );
        // Starting on Friday 18.1, the weekend is skipped, so 21.1 and 22.1 follow.
        assertEquals( "18.1 21.1 22.1", nextRuns( start.plusDays( 3 ), "WORKDAYS" ) );
        assertEquals( "15.1 22.1 29.1", nextRuns( start, "WEEKLY" ) );
        // TWOWEEKS steps 14 days: 15.1, 29.1, then 12.2.
        assertEquals( "15.1 29.1 12.2", nextRuns( start, "TWOWEEKS" ) );
        assertEquals( "15.1 15.2 15.3", nextRuns( start, "MONTHLY", "which.select", "INITIAL" ) );
        // SECOND gives the second day of each month; 2.1 lies before the start, so the runs begin
        // in February.
        assertEquals( "2.2 2.3 2.4", nextRuns( start, "MONTHLY", "which.select", "SECOND" ) );
        // LAST gives each month's last day, 28.2 in February since 2030 is no leap year.
        assertEquals( "31.1 28.2 31.3", nextRuns( start, "MONTHLY", "which.select", "LAST" ) );
        assertEquals( "15.1 15.4 15.7", nextRuns( start, "QUARTERLY" ) );
        assertEquals( "15.1 15.1.2031 15.1.2032", nextRuns( start, "YEARLY" ) );
        // intervaltype 1 steps in days, here every second day.
        assertEquals( "15.1 17.1 19.1", nextRuns( start, "CUSTOM", "custom.intervaltype", "1", "custom.interval", "2" ) );
        // a custom interval left out counts as 1
        assertEquals( "15.1 16.1 17.1", nextRuns( start, "CUSTOM", "custom.intervaltype", "1" ) );
        // intervaltype 2 steps in weeks on the given weekday: Friday 18.1, then every second
        // Friday.
        assertEquals( "18.1 1.2 15.2", nextRuns( start, "CUSTOM", "custom.intervaltype", "2", "custom.interval", "2", "custom.weekly.dayofweek", "FRIDAY" ) );
        // the second Monday of each month from February on (that of January is before the start)
        assertEquals( "11.2 11.3 8.4", nextRuns( start, "CUSTOM", "custom.intervaltype", "3", "custom.interval", "1", "custom.monthly.cardinality", "SECOND", "custom.monthly.day", "1" ) );
        // the last workday of every second month
        assertEquals( "31.1 29.3 31.5", nextRuns( start, "CUSTOM", "custom.intervaltype", "3", "custom.interval", "2", "custom.monthly.cardinality", "LAST", "custom.monthly.day", "9" ) );
    }

    @Test
    void timeAndCronTriggersRunTheTaskAtTheirMinute() throws Exception {
        host = new PlannerHost( data );
        // The next full minute, or the one after when fewer than 10 s remain, so all three tasks
        // are added before their time.
        ZonedDateTime at = ZonedDateTime.now().withSecond( 0 ).withNano( 0 ).plusMinutes( ZonedDateTime.now().getSecond() > 50 ? 2 : 1 );
        String daily = host.add( task( "daily", time( at, "DAILY", "" ), "d" ) );
        host.add( task( "custom", time( at, "CUSTOM", ",'custom.intervaltype':'1','custom.interval':'1'" ), "c" ) );
        // The cron expression is built from the same minute and hour, so all three tasks are due
        // together.
        host.add( task( "cron", "{'id':'trigger.cron','properties':{'trigger.cron.expression':'" + at.getMinute() + " " + at.getHour() + " * * ?'}}", "x" ) );
        // Before the run, nextexecution shows the target instant.
        assertTrue( host.get( daily ).contains( "\"nextexecution\":" + at.toInstant().toEpochMilli() ), host.get( daily ) );
        // The daily file may take until 10 s past the target; the other two must follow within 2 s
        // each.
        long wait = at.toInstant().toEpochMilli() - System.currentTimeMillis() + 10000;
        assertEquals( "d", await( out.resolve( "daily.txt" ), wait ) );
        assertEquals( "c", await( out.resolve( "custom.txt" ), 2000 ) );
        assertEquals( "x", await( out.resolve( "cron.txt" ), 2000 ) );
        assertTrue( System.currentTimeMillis() >= at.toInstant().toEpochMilli() );
        // After the run, the daily task's next execution is one day later.
        assertTrue( host.get( daily ).contains( "\"nextexecution\":" + at.plusDays( 1 ).toInstant().toEpochMilli() ), host.get( daily ) );
    }

    @Test
    void lowMemoryTriggerRunsWhenTheMemoryObserverReportsLowMemory() throws Exception {
        // The host is started with memory observer settings for this test.
        host = new PlannerHost( data, "memory.lowthreshold=0.01", "memory.checkinterval=200" );
        host.add( task( "low", "{'id':'trigger.lowmemory','properties':{'trigger.lowmemory.threshold':'1','trigger.lowmemory.interval':'3600'}}", "{memsize}" ) );
        // Allocates a fortieth of the maximum heap, capped below the largest array size; the array
        // stays referenced until the assertion reads its length, so it stays reachable while the
        // trigger is awaited.
        byte[] used = new byte[(int)Math.min( Integer.MAX_VALUE - 8, Runtime.getRuntime().maxMemory() / 40 )]; // 2.5 % of the heap
        String reported = await( out.resolve( "low.txt" ), 5000 );
        // {memsize} is reported as a whole percentage.
        assertTrue( reported != null && reported.matches( "\\d+%" ) && used.length > 0, reported );
    }

    @Test
    void fileChangeTriggerRunsWhenTheFileOrAFileOfTheFolderChanged() throws Exception {
        host = new PlannerHost( data );
        // A watched folder and a watched file; with no change during the 1 s pause and the 6 s
        // wait, the file task must not run.
        Path folder = Files.createDirectory( data.resolve( "watched" ) );
        Path file = Files.writeString( data.resolve( "watched.txt" ), "1" );
        host.add( task( "file", "{'id':'trigger.filechange','properties':{'type':'file','filepath':'" + file + "'}}", "f" ) );
        host.add( task( "folder", "{'id':'trigger.filechange','properties':{'type':'folder','folderpath':'" + folder + "'}}", "d" ) );
        Thread.sleep( 1000 );
        assertNull( await( out.resolve( "file.txt" ), 6000 ) );
        // Changing the file and adding a file to the folder each fire their trigger.
        Files.writeString( file, "22" );
        Files.writeString( folder.resolve( "new.txt" ), "new" );
        assertEquals( "f", await( out.resolve( "file.txt" ), 20000 ) );
        assertEquals( "d", await( out.resolve( "folder.txt" ), 5000 ) );
    }

    @Test
    void serverStopAndStartTriggersRunWhenTheServerStopsAndStarts() throws Exception {
        host = new PlannerHost( data );
        host.add( task( "stop", "{'id':'trigger.serverstop','properties':{}}", "{initiator}" ) );
        host.add( task( "start", "{'id':'trigger.serverstart','properties':{}}", "{appversion}" ) );
        // The start trigger must not fire while the host is already running.
        assertNull( await( out.resolve( "start.txt" ), 500 ) );
        host.stop();
        // A wait of 0 means stop.txt must exist once stop returns, and {initiator} gives System.
        assertEquals( "System", await( out.resolve( "stop.txt" ), 0 ) );
        host.start();
        // {appversion} gives a dotted version number.
        assertTrue( await( out.resolve( "start.txt" ), 10000 ).matches( "\\d+(\\.\\d+)+" ) );
    }

    @Test
    void afterTaskTriggerRunsAfterTheSourceTaskAsItsChoiceSays() throws Exception {
        host = new PlannerHost( data );
        // ok succeeds and failing fails with the message broken; neither has a trigger, so each
        // runs only when executed.
        String ok = host.add( task( "ok", "", "ok" ) );
        String failing = host.add( PlannerHost.task( "failing", "", null, "{'fail':'broken'}", out ) );
        for( String source : new String[] { ok, failing } ) {
            for( String condition : new String[] { "always", "success", "failure" } ) {
                // source is one of the two strings themselves, so == tells which one it is.
                String name = ( source == ok ? "ok" : "failing" ) + "-" + condition;
                // One follower task for each source and condition, six in all, each writing a file
                // named after both.
                host.add( task( name, "{'id':'trigger.aftertask','properties':{'sourcetaskid':'" + source + "','condition':'" + condition + "'}}", name ) );
            }
        }
        host.call( "GET", "task/" + ok + "/execute", null );
        host.call( "GET", "task/" + failing + "/execute", null );
        assertEquals( "ok-always", await( out.resolve( "ok-always.txt" ), 10000 ) );
        assertEquals( "ok-success", await( out.resolve( "ok-success.txt" ), 5000 ) );
        assertEquals( "failing-always", await( out.resolve( "failing-always.txt" ), 5000 ) );
        assertEquals( "failing-failure", await( out.resolve( "failing-failure.txt" ), 5000 ) );
        // Neither ok-failure nor failing-success may run; the 1 s wait covers both, so the last
        // check needs no wait.
        assertNull( await( out.resolve( "ok-failure.txt" ), 1000 ) );
        assertNull( await( out.resolve( "failing-success.txt" ), 0 ) );
        // The failing task's details keep its error message.
        assertTrue( host.get( failing ).contains( "broken" ), host.get( failing ) );
    }
}
