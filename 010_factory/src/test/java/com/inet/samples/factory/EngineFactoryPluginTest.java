/*
 * Installs a factory that always throws before the host starts. A successful getEngine therefore
 * shows that the plugin replaced it with its own factory during start.
 */
package com.inet.samples.factory;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.plugin.internal.PluginHost;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;

public class EngineFactoryPluginTest {

    @Test
    public void cacheCreatesEnginesThroughTheInstalledFactory( @TempDir Path data ) throws Exception {
        Cache.setEngineFactory( properties -> {
            throw new ReportException( "the plug-in's factory is not installed", null );
        } );
        PluginHost host = PluginHost.start( data, 0, new Properties() );
        try {
            Properties request = new Properties();
            request.setProperty( "report", "sample.rpt" );
            // The engine must hold the very Properties object of the request, since the plugin's
            // factory passes them to new Engine.
            assertSame( request, Cache.getEngine( request, null ).getProperties() );
        } finally {
            host.stop();
        }
    }
}
