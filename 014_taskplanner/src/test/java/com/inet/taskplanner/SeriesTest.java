/*
 * Checks the series sources of the Task Planner: JSON rows read from a file and from a URL, rows
 * of an SQL query through a configured data source, and one row per file of a folder. Each test
 * runs a task whose test.results job makes a file with the text given, and a save action writes it
 * to out under a name built from the row's placeholders. The test then waits for those files.
 * PlannerHost.Tests supplies the data and out folders and the host field, which each test assigns
 * itself.
 */
package com.inet.taskplanner;

import static com.inet.taskplanner.PlannerHost.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Each series of the Task Planner runs the jobs and actions of a task once per row, with the row's values as
 * placeholders.
 */
class SeriesTest extends PlannerHost.Tests {

    /** @return a task run by the web API's execute whose job makes the file of the text given, saved as the name given */
    private String task( String series, String text, String fileName ) {
        // The "files" property makes one file row.txt whose content is the text with its
        // placeholders. Each "[filename]" in the returned JSON is replaced by the name given, so
        // with "{name}.txt" a row whose name is a is saved as a.txt, and passing "[filename]"
        // keeps the job's own name row.txt.
        return PlannerHost.task( "series", "", series, "{'files':'row.txt=" + text + "'}", out ).replace( "[filename]", fileName );
    }

    @Test
    void jsonSeriesReadsTheRowsOfAFileAndOfAUrl() throws Exception {
        host = new PlannerHost( data );
        // The second row's n is a JSON number, not a string; the assertion for b.txt expects it to
        // come out as the same text "2".
        Path file = Files.writeString( data.resolve( "rows.json" ), "[{\"name\":\"a\",\"n\":\"1\"},{\"name\":\"b\",\"n\":2}]" );
        // Port 0 lets the system pick a free port, read back later through getAddress().getPort().
        HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        server.createContext( "/rows", exchange -> {
            byte[] rows = "[{\"name\":\"c\",\"n\":\"3\"}]".getBytes( StandardCharsets.UTF_8 );
            // The declared length must match the bytes written, or the client reads a truncated or
            // hanging body.
            exchange.sendResponseHeaders( 200, rows.length );
            exchange.getResponseBody().write( rows );
            exchange.close();
        } );
        server.start();
        try {
            // Both tasks are started before any file is awaited, so the file-based and URL-based
            // runs may proceed side by side.
            host.call( "POST", "execute", task( "{'id':'series.json','properties':{'file':'" + file.toUri() + "'}}", "{n}", "{name}.txt" ) );
            host.call( "POST", "execute", task( "{'id':'series.json','properties':{'file':'http://127.0.0.1:" + server.getAddress().getPort() + "/rows'}}", "{n}", "{name}.txt" ) );
            // The first wait gets 10 s because it also covers the start of the runs; later files
            // get 5 s each.
            assertEquals( "1", await( out.resolve( "a.txt" ), 10000 ) );
            assertEquals( "2", await( out.resolve( "b.txt" ), 5000 ) );
            assertEquals( "3", await( out.resolve( "c.txt" ), 5000 ) );
        } finally {
            // Stopped in finally so the server and its port are released even when an assertion
            // fails.
            server.stop( 0 );
        }
    }

    @Test
    void dbSeriesReadsTheRowsOfAQueryThroughTheConfiguredDataSource() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the host's
        // own connections see the table created here.
        String url = "jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1";
        try( Connection connection = DriverManager.getConnection( url, "sa", "" ) ) {
            connection.createStatement().execute( "CREATE TABLE ITEMS(NAME VARCHAR(20), PRICE INT); INSERT INTO ITEMS VALUES('pen', 2), ('ink', 5), ('cup', 9)" );
            // The host reads the data source "shop" from these settings; the series refers to it
            // by name in its 'datasource' property.
            host = new PlannerHost( data, "datasource.shop.url=" + url, "datasource.shop.user=sa", "datasource.shop.password=" );
            // PRICE < 6 keeps pen (2) and ink (5) and drops cup (9), so exactly two rows, and two
            // files, are expected.
            String sql = "SELECT NAME, PRICE FROM ITEMS WHERE PRICE < 6 ORDER BY NAME";
            String id = host.add( task( "{'id':'series.db','properties':{'datasource':'shop','sql':'" + sql + "'}}", "{PRICE}", "{NAME}.txt" ) );
            host.call( "GET", "task/" + id + "/execute", null );
            assertEquals( "5", await( out.resolve( "ink.txt" ), 10000 ) );
            assertEquals( "2", await( out.resolve( "pen.txt" ), 5000 ) );
            // Waits for progress 100 so the count of executed rows, 2, is checked only after the
            // run has ended.
            assertTrue( host.awaitTask( id, t -> t.contains( "\"progress\":100" ) ).contains( "\"executedseriescount\":2" ) );
            // A timeout of 0 checks once; the run has already finished, so cup.txt must not exist.
            assertEquals( null, await( out.resolve( "cup.txt" ), 0 ) );
        }
    }

    @Test
    void folderSeriesMakesOneRowPerFileOfTheFilter() throws Exception {
        host = new PlannerHost( data );
        Path folder = Files.createDirectory( data.resolve( "in" ) );
        // y.CSV is written in upper case to show that the filter matches regardless of case, while
        // z.txt must be left out.
        for( String name : new String[] { "x.csv", "y.CSV", "z.txt" } ) {
            Files.writeString( folder.resolve( name ), name );
        }
        // With "[filename]" each row saves row.txt, and the assertion below expects it to hold
        // y.CSV's path.
        String id = host.add( task( "{'id':'series.folder','properties':{'folder':'" + folder + "','filter':'*.csv'}}", "{filepath}", "[filename]" ) );
        host.call( "GET", "task/" + id + "/execute", null );
        // The task's JSON is passed as the failure message, so a mismatch shows its full state.
        assertTrue( host.awaitTask( id, t -> t.contains( "\"progress\":100" ) ).contains( "\"errors\":[],\"skippedresultactions\":[],\"executedseriescount\":2" ), host.get( id ) );
        assertEquals( folder.resolve( "y.CSV" ).toString(), await( out.resolve( "row.txt" ), 0 ) );
    }
}
