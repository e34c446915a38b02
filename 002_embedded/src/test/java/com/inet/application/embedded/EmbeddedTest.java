/*
 * Starts a plugin host on a temporary directory and checks the embedded mode of the remote GUI.
 * The start page must reference the library script and the default theme and wrap its content in a
 * remotegui-frame element. The script adds the embedded class to the root element, and the
 * stylesheet styles the frame under that class. Exactly one ThemeResource must be registered with
 * the plugin manager.
 */
package com.inet.application.embedded;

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

import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.internal.PluginHost;
import com.inet.theme.server.ThemeResource;

public class EmbeddedTest {

    /**
     * Unlike the other tests' helpers this one returns only the body, so status codes are not
     * checked here.
     */
    private static String get( String url ) throws Exception {
        return HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create( url ) ).build(), HttpResponse.BodyHandlers.ofString() ).body();
    }

    @Test
    public void remoteGuiPagesCarryTheEmbeddedMode( @TempDir Path data ) throws Exception {
        PluginHost host = PluginHost.start( data, 0, new Properties() );
        try {
            String base = "http://127.0.0.1:" + host.getPort();
            String start = get( base + "/" );
            assertTrue( start.contains( "/remotegui.lib.js" ) && start.contains( "/defaulttheme.css" ) && start.contains( "class=\"remotegui-frame\"" ), start );
            assertTrue( get( base + "/remotegui.lib.js" ).contains( "document.documentElement.className += ' embedded'" ) );
            assertTrue( get( base + "/defaulttheme.css" ).contains( "html.embedded .remotegui-frame" ) );
            // Counts the theme resources that the running host registered, reached through the
            // manager's getInstance.
            assertEquals( 1, ServerPluginManager.getInstance().get( ThemeResource.class ).size() );
        } finally {
            host.stop();
        }
    }
}
