/*
 * Starts a host and checks that the registered PropertiesChecker is the custom checker. It also
 * checks that a request whose datasource path climbs up with ../../ still gets an engine holding
 * the same Properties.
 */
package com.inet.samples.propertieschecker;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.internal.PluginHost;
import com.inet.report.PropertiesChecker;
import com.inet.report.cache.Cache;

public class PropertiesCheckerPluginTest {

    @Test
    public void registeredCheckerAcceptsAnyRequest( @TempDir Path data ) throws Exception {
        PluginHost host = PluginHost.start( data, 0, new Properties() );
        try {
            // getSingleInstance is expected to return the custom checker that the plugin
            // registered.
            assertInstanceOf( CustomPropertiesChecker.class, ServerPluginManager.getInstance().getSingleInstance( PropertiesChecker.class ) );
            Properties request = new Properties();
            request.setProperty( "datasource", "../../anything" );
            // The test fails if getEngine throws on this datasource; it must pass and return the
            // request's own Properties object.
            assertSame( request, Cache.getEngine( request, "request" ).getProperties() );
        } finally {
            host.stop();
        }
    }
}
