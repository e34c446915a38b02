/*
 * Starts a plugin host and an in-memory H2 database for each test, runs a one-action task through
 * PlannerHost.run and reads the table back over the test's own connection. The JDBC and data
 * source actions must insert rows with the {name} value given to the run and the [date]
 * placeholder filled in. An SQL failure must end up as the single history error, and a blank
 * statement must be refused before any run.
 */
package com.inet.taskplanner.databaseaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.plugin.internal.PluginHost;
import com.inet.taskplanner.PlannerHost;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.error.ValidationException;

/**
 * The database actions in tasks that the Task Planner runs in the host, on an H2 database.
 */
class DatabaseResultActionTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after connections close, so the
     * action's own connection and this test's connection see the same table.
     */
    private static final String URL = "jdbc:h2:mem:actiontest;DB_CLOSE_DELAY=-1";

    @TempDir
    Path data;

    private PluginHost host;

    private Connection db;

    @BeforeEach
    void start() throws Exception {
        host = PluginHost.start( data, 0, new Properties() );
        db = DriverManager.getConnection( URL, "sa", "" );
        // Created for each test and dropped in stop. The database outlives each test, so without
        // the drop a second CREATE TABLE would fail.
        db.createStatement().execute( "CREATE TABLE visit(name VARCHAR(50), visited VARCHAR(20))" );
    }

    @AfterEach
    void stop() throws Exception {
        db.createStatement().execute( "DROP TABLE visit" );
        db.close();
        host.stop();
    }

    /** @return the errors in the history of a run of a task with the action, with the placeholder name=Alice */
    private static List<String> run( String action, Map<String, String> properties ) throws Exception {
        return PlannerHost.run( new TaskDefinition( "db" ).addResultAction( new ResultActionDefinition( action, properties ) ), Map.of( "name", "Alice" ) );
    }

    private String rows() throws Exception {
        StringBuilder rows = new StringBuilder();
        try( ResultSet rs = db.createStatement().executeQuery( "SELECT name, visited FROM visit" ) ) {
            while( rs.next() ) {
                // Each row becomes 'name visited;', for example 'Alice ds;'.
                rows.append( rs.getString( 1 ) ).append( ' ' ).append( rs.getString( 2 ) ).append( ';' );
            }
        }
        return rows.toString();
    }

    @Test
    void jdbcActionInsertsARowOfThePlaceholders() throws Exception {
        // The statement holds two INSERTs in one string, and both rows must appear, with {name}
        // resolved to Alice and [date] to the current date.
        assertEquals( List.of(), run( "result.database.jdbc", Map.of( "url", URL, "username", "sa", "sql", "INSERT INTO visit VALUES('{name}', '[date]');\nINSERT INTO visit VALUES('Bob', '[date]')" ) ) );
        // The date is read after the run, so the check assumes the run and this line fall on the
        // same day.
        String date = new ResultActionHelper().getCurrentDate();
        assertEquals( "Alice " + date + ";Bob " + date + ";", rows() );
    }

    @Test
    void dataSourceActionInsertsThroughTheConfiguredDataSource() throws Exception {
        // Configures a data source named h2 that points at the same database, which the action
        // then selects by name.
        ConfigurationManager.getInstance().getCurrent().put( new ConfigKey( "datasource.h2.url", null, String.class ), URL );
        ConfigurationManager.getInstance().getCurrent().put( new ConfigKey( "datasource.h2.user", null, String.class ), "sa" );
        assertEquals( List.of(), run( "result.database.datasource", Map.of( "datasource", "h2", "sql", "INSERT INTO visit VALUES('{name}', 'ds')" ) ) );
        assertEquals( "Alice ds;", rows() );
    }

    @Test
    void sqlErrorEndsTheRunWithTheErrorInTheHistory() throws Exception {
        List<String> errors = run( "result.database.jdbc", Map.of( "url", URL, "username", "sa", "sql", "INSERT INTO missing VALUES(1)" ) );
        assertEquals( 1, errors.size() );
        // H2 folds the unquoted table name to upper case in its message, hence the check for
        // MISSING.
        assertTrue( errors.get( 0 ).contains( "MISSING" ), errors.get( 0 ) );
    }

    @Test
    void emptyStatementIsRefused() {
        // A statement of one space trims to empty, so the definition is refused and the run throws
        // instead of executing.
        ValidationException e = assertThrows( ValidationException.class, () -> run( "result.database.jdbc", Map.of( "url", URL, "sql", " " ) ) );
        assertEquals( List.of( "Please enter an SQL statement." ), e.getErrors() );
    }
}
