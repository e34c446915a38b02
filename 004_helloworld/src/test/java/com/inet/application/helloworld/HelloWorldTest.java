/*
 * Starts a plugin host on a temporary directory with port 0 and requests /helloworld. It expects
 * status 200 and the Hello World heading in the body. The host is stopped in finally, so a failed
 * assertion still shuts it down.
 */
package com.inet.application.helloworld;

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

public class HelloWorldTest {

    @Test
    public void servletAnswersWithHelloWorld( @TempDir Path data ) throws Exception {
        PluginHost host = PluginHost.start( data, 0, new Properties() );
        try {
            // The port is read back from the host because 0 was passed at start.
            HttpResponse<String> resp = HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + host.getPort() + "/helloworld" ) ).build(),
                                                                         HttpResponse.BodyHandlers.ofString() );
            assertEquals( 200, resp.statusCode() );
            // The body is the assertion message, so a failure shows the page that came back.
            assertTrue( resp.body().contains( "<h1>Hello World</h1>" ), resp.body() );
        } finally {
            host.stop();
        }
    }
}
