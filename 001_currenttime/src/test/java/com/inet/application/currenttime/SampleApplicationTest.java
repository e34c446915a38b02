/*
 * Starts a plugin host on a temporary data directory with port 0 and walks the sample application
 * over HTTP. The start page must link to /sampleapp and serve its icon. The module page must load
 * the AngularJS controller script through a base path, and the library is served from the webjars
 * path. Existing files under the module answer 200 and unknown ones 404. The host is stopped in
 * finally, so a failed assertion does not leave it running.
 */
package com.inet.application.currenttime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.plugin.internal.PluginHost;

public class SampleApplicationTest {

    /**
     * Opens a new client per call and reads the whole body as a string; callers use either the
     * status code or the body.
     */
    private static HttpResponse<String> get( String url ) throws Exception {
        return HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create( url ) ).build(), HttpResponse.BodyHandlers.ofString() );
    }

    @Test
    public void startPageLeadsToThePageThatShowsTheTime( @TempDir Path data ) throws Exception {
        // Port 0 is passed, so every URL below is built from the port the host reports through
        // getPort.
        PluginHost host = PluginHost.start( data, 0, new Properties() );
        try {
            String base = "http://127.0.0.1:" + host.getPort();
            String start = get( base + "/" ).body();
            // The page body is the assertion message, so a failure shows what was actually served.
            assertTrue( start.contains( "href=\"/sampleapp\"" ) && start.contains( "Sample App" ) && start.contains( "#0047b3" ), start );
            assertEquals( 200, get( base + "/icon?module=/sampleapp&size=48" ).statusCode() );

            String page = get( base + "/sampleapp" ).body();
            // The base element makes the relative script name resolve below /sampleapp/, which is
            // the path the script is fetched from further down.
            assertTrue( page.contains( "<base href=\"/sampleapp/\">" ) && page.contains( "<script src=\"sampleapplication.app.js\">" ), page );
            assertTrue( page.contains( "ng-controller=\"CurrentTimeController\"" ), page );
            assertEquals( 200, get( base + "/webjars/angularjs/angular.min.js" ).statusCode() );
            assertTrue( get( base + "/sampleapp/sampleapplication.app.js" ).body().contains( "controller( 'CurrentTimeController'" ) );

            assertEquals( 200, get( base + "/sampleapp/icon_32.png" ).statusCode() );
            // A name with no file under the module is expected to answer 404, while the existing
            // icon just above answers 200.
            assertEquals( 404, get( base + "/sampleapp/missing.png" ).statusCode() );
        } finally {
            host.stop();
        }
    }
}
