/*
 * Starts a host, loads the viewer page and checks that it references the extension script at index
 * 0. It then fetches that script and checks that it contains the Print via PDF text.
 */
package com.inet.htmlviewer.printpdf;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.plugin.internal.PluginHost;

public class HTMLViewerPrintViaPDFPluginTest {

    @Test
    public void viewerPageLoadsThePrintCommand( @TempDir Path data ) throws Exception {
        PluginHost host = PluginHost.start( data, 0, new Properties() );
        try {
            HttpClient client = HttpClient.newHttpClient();
            String viewer = "http://127.0.0.1:" + host.getPort() + "/viewer";
            String page = client.send( HttpRequest.newBuilder( URI.create( viewer + "/" ) ).build(), BodyHandlers.ofString() ).body();
            // The page must load /viewer/extension/0.js, the same script that is fetched next.
            assertTrue( page.contains( "<script src=\"/viewer/extension/0.js\">" ), page );
            String script = client.send( HttpRequest.newBuilder( URI.create( viewer + "/extension/0.js" ) ).build(), BodyHandlers.ofString() ).body();
            // The script body is the message, so a failure shows which script came back.
            assertTrue( script.contains( "Print via PDF" ), script );
        } finally {
            host.stop();
        }
    }
}
