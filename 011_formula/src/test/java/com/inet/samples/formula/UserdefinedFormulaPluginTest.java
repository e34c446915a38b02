/*
 * Starts a host, takes an engine from the cache and calls the two user defined functions by name,
 * checking reverse of abc and percent of 1 of 4.
 */
package com.inet.samples.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.plugin.internal.PluginHost;
import com.inet.report.Engine;
import com.inet.report.cache.Cache;

public class UserdefinedFormulaPluginTest {

    @Test
    public void engineCallsTheRegisteredFunctions( @TempDir Path data ) throws Exception {
        PluginHost host = PluginHost.start( data, 0, new Properties() );
        try {
            Engine engine = Cache.getEngine( new Properties(), null );
            // The functions can be found by name only after the host has started and loaded the
            // plugin.
            assertEquals( "cba", engine.callFunction( "reverse", "abc" ) );
            // 1 * 100 / 4 gives 25, returned as a double.
            assertEquals( 25.0, engine.callFunction( "percent", 1.0, 4.0 ) );
        } finally {
            host.stop();
        }
    }
}
