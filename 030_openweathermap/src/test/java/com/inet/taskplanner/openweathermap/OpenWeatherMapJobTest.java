/*
 * Runs tasks with weather jobs through the Task Planner in a host started for each test, against a
 * local HTTP service that answers like the weather API. start binds that service on a free port,
 * points the job's base-URL property at it, then starts the host on a temporary data folder; stop
 * undoes all three. run builds one job per location plus a save-file action into out and returns
 * the run's history errors, which the tests check with the saved files.
 */
package com.inet.taskplanner.openweathermap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.plugin.internal.PluginHost;
import com.inet.taskplanner.PlannerHost;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.sun.net.httpserver.HttpServer;

import standin.openweathermap.OpenWeatherMapStandIn;

/**
 * The weather job in tasks that the Task Planner runs in the host, against the stand-in of the service.
 */
class OpenWeatherMapJobTest {

    @TempDir
    Path data;

    @TempDir
    Path out;

    private HttpServer service;

    private PluginHost host;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port; only "test-key" is accepted, any other key gets
        // 401.
        service = OpenWeatherMapStandIn.start( 0, "test-key" );
        // The real port is read back from the bound address and set before the host starts.
        System.setProperty( OpenWeatherMapJob.BASE_URL, "http://127.0.0.1:" + service.getAddress().getPort() );
        host = PluginHost.start( data, 0, new Properties() );
    }

    @AfterEach
    void stop() {
        host.stop();
        service.stop( 0 );
        // Clearing the property keeps a stale port from leaking into later tests in the same JVM.
        System.clearProperty( OpenWeatherMapJob.BASE_URL );
    }

    /** @return the errors in the history of a run of a task with a weather job for each location, whose files are saved to out */
    private List<String> run( String key, String... locations ) throws Exception {
        TaskDefinition task = new TaskDefinition( "weather" );
        for( String location : locations ) {
            task.addJob( new JobDefinition( "job.openweathermap", Map.of( "location", location, "apikey", key, "units", "metric" ) ) );
        }
        task.addResultAction( new ResultActionDefinition( "result.savefile", Map.of( "destination", out.toString(), "filenameformat", "[location] [weather]" ) ) );
        return PlannerHost.run( task, Map.of() );
    }

    @Test
    void weatherOfTwoPlacesIsSavedWithItsPlaceholders() throws Exception {
        assertEquals( List.of(), run( "test-key", "Berlin,DE", "Paris" ) );
        try( Stream<Path> files = Files.list( out ) ) {
            // Sorting puts "Berlin ..." before "Paris ...", so index 0 is Berlin.
            List<Path> saved = files.sorted().toList();
            assertEquals( 2, saved.size() );
            for( int i = 0; i < 2; i++ ) {
                String name = saved.get( i ).getFileName().toString();
                String json = Files.readString( saved.get( i ) );
                String city = i == 0 ? "Berlin" : "Paris";
                assertTrue( name.startsWith( city + " " ) && name.endsWith( ".json" ), name );
                // The name is "<city> <description>.json"; for "Berlin clear sky.json" the
                // substring skips "Berlin " and the 5 characters of ".json", leaving "clear sky".
                assertTrue( json.contains( "\"name\":\"" + city + "\"" ) && json.contains( "\"description\":\"" + name.substring( city.length() + 1, name.length() - 5 ) + "\"" ), json );
            }
        }
    }

    @Test
    void unknownLocationOrRefusedKeyEndsTheRunWithAnError() throws Exception {
        // The digit makes the service answer 404 "city not found".
        List<String> errors = run( "test-key", "Atlantis 7" );
        assertTrue( errors.size() == 1 && errors.get( 0 ).contains( "city not found" ), errors.toString() );
        errors = run( "wrong-key", "Berlin" );
        assertTrue( errors.size() == 1 && errors.get( 0 ).contains( "Invalid API key" ), errors.toString() );
    }

    @Test
    void missingLocationIsRefused() {
        // A blank location fails validation, so run throws instead of returning errors.
        ValidationException e = assertThrows( ValidationException.class, () -> run( "test-key", " " ) );
        assertEquals( List.of( "Please enter a location." ), e.getErrors() );
    }
}
