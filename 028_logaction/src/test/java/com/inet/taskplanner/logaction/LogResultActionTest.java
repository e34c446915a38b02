/*
 * Runs a task whose job yields the text "the text of the run" through the action.log action, with
 * logger Log Test at WARN. It then expects no errors and a console line tagged "WARN [Log Test]"
 * that ends with that text.
 */
package com.inet.taskplanner.logaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.logging.ConsoleLogger;
import com.inet.taskplanner.PlannerHost;

class LogResultActionTest {

    @TempDir
    Path data;

    @Test
    void writesTheTextResultToTheNamedLoggerAtTheLevel() throws Exception {
        List<String> errors = PlannerHost.runTask( data, Map.of( "text", "the text of the run" ), "action.log", Map.of( "logname", "Log Test", "loglevel", "WARN" ) );
        assertEquals( List.of(), errors );
        // On failure, the assertion message lists all recent console lines.
        assertTrue( ConsoleLogger.getLastLines().stream().anyMatch( line -> line.contains( "WARN [Log Test]" ) && line.endsWith( " the text of the run" ) ), String.join( "\n", ConsoleLogger.getLastLines() ) );
    }
}
