/*
 * Stands up a loopback HTTP server as a Discord webhook, runs a task whose job yields one file,
 * and records each multipart part of the posted request keyed by its Content-Disposition line. The
 * check expects a payload_json part with the content and user name, a file1 part with the file's
 * bytes, and the [filename] placeholder resolved in both the url and the content.
 */
package com.inet.taskplanner.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.taskplanner.PlannerHost;
import com.sun.net.httpserver.HttpServer;

class DiscordResultActionTest {

    @TempDir
    Path data;

    @Test
    void postsContentUserNameAndFilesAsMultipart() throws Exception {
        Map<String, String> parts = new TreeMap<>();
        // Loopback with port 0 gets a free port, which is read back to build the url.
        HttpServer webhook = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
        webhook.createContext( "/api/webhooks/run.txt", exchange -> {
            String type = exchange.getRequestHeaders().getFirst( "Content-Type" );
            String body = new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 );
            // each part: its Content-Disposition (and Content-Type) headers, a blank line, the content
            for( String part : body.split( "\r\n--" + type.substring( type.indexOf( "boundary=" ) + 9 ) ) ) {
                int start = part.indexOf( "\r\n\r\n" );
                // Skips pieces without a blank line between headers and body, such as the closing
                // '--' after the last boundary.
                if( start > 0 ) {
                    parts.put( part.substring( part.indexOf( "Content-Disposition" ), part.indexOf( "\r\n", part.indexOf( "Content-Disposition" ) ) ), part.substring( start + 4 ) );
                }
            }
            // Status 204 with length -1 answers without a body.
            exchange.sendResponseHeaders( 204, -1 );
            exchange.close();
        } );
        webhook.start();
        try {
            List<String> errors = PlannerHost.runTask( data, Map.of( "text", "t", "files", "run.txt=file content" ), "result.discord",
                            Map.of( "url", "http://127.0.0.1:" + webhook.getAddress().getPort() + "/api/webhooks/[filename]", "username", "bot", "content", "New: [filename]" ) );
            assertEquals( List.of(), errors );
        } finally {
            webhook.stop( 0 );
        }
        assertEquals( Map.of( "Content-Disposition: form-data; name=\"payload_json\"", "{\"content\":\"New: run.txt\",\"username\":\"bot\"}",
                              "Content-Disposition: form-data; name=\"file1\"; filename=\"run.txt\"", "file content" ), parts );
    }
}
