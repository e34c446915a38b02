/*
 * Starts a host and reads the registered ProcessBridgeApi list. The first API exposes only the
 * asynchronous helper, and the second exposes the helper and three engine classes in a fixed
 * order. Both are invoked by class name and method name, with "new" for a constructor and the
 * target object as third argument.
 */
package com.inet.report.processbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.internal.PluginHost;
import com.inet.processbridge.api.ProcessBridgeApi;
import com.inet.report.DatabaseTables;
import com.inet.report.Engine;
import com.inet.report.ReportProperties;
import com.inet.report.processbridge.api.ApiHelper;
import com.inet.report.processbridge.api.AsynchronyApiHelper;

public class ReportingProcessBridgeServerPluginTest {

    @Test
    public void bridgeListsAndInvokesTheExposedClasses( @TempDir Path data ) throws Exception {
        PluginHost host = PluginHost.start( data, 0, new Properties() );
        try {
            List<ProcessBridgeApi> apis = ServerPluginManager.getInstance().get( ProcessBridgeApi.class );
            // The test depends on the list order: the asynchronous API comes first.
            assertEquals( List.of( AsynchronyApiHelper.class ), apis.get( 0 ).getClasses() );
            assertEquals( List.of( ApiHelper.class, Engine.class, ReportProperties.class, DatabaseTables.class ), apis.get( 1 ).getClasses() );

            // Through the asynchronous API a constructor call returns a Future, and get waits for
            // the new instance.
            Future<?> helper = (Future<?>)apis.get( 0 ).invoke( AsynchronyApiHelper.class.getName(), "new", null );
            assertInstanceOf( AsynchronyApiHelper.class, helper.get() );
            Properties properties = new Properties();
            // With "new" and a null target, an Engine is constructed from the given properties.
            Object engine = apis.get( 1 ).invoke( Engine.class.getName(), "new", null, properties );
            // getProperties called through the bridge must return the same Properties object that
            // was passed to the constructor.
            assertSame( properties, apis.get( 1 ).invoke( Engine.class.getName(), "getProperties", engine ) );
        } finally {
            host.stop();
        }
    }
}
