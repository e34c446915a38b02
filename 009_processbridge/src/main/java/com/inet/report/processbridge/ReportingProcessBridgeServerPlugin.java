/*
 * Registers two process-bridge APIs with the server plugin manager when the plugin's extensions
 * are registered. Each is a DefaultProcessBridgeApi that is filled with classes through add before
 * it is registered; the init, reset and restart hooks do nothing.
 */
package com.inet.report.processbridge;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.processbridge.api.DefaultProcessBridgeApi;
import com.inet.processbridge.api.ProcessBridgeApi;
import com.inet.report.DatabaseTables;
import com.inet.report.Engine;
import com.inet.report.ReportProperties;
import com.inet.report.processbridge.api.ApiHelper;
import com.inet.report.processbridge.api.AsynchronyApiHelper;

/**
 * The ServerPlugin for reporting-processbridge
 */
@PluginInfo(id = "processbridge.reporting", flags = "optional", dependencies = "processbridge;reporting", group = "interfaces;integration;reporting", version = "25.10.415")
public class ReportingProcessBridgeServerPlugin implements ServerPlugin {

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager spm) {
        // This instance is built with the constructor flag set to true and holds only
        // AsynchronyApiHelper, apart from the reporting classes below.
        DefaultProcessBridgeApi api = new DefaultProcessBridgeApi( true );
        api.add( AsynchronyApiHelper.class );

        spm.register( ProcessBridgeApi.class, api );

        // The variable is reused, since the first instance is already registered; a fresh
        // default-constructed API collects the reporting classes.
        api = new DefaultProcessBridgeApi();
        api.add( ApiHelper.class );
        api.add( Engine.class );
        api.add( ReportProperties.class );
        api.add( DatabaseTables.class );

        // Registered only after all four classes are added, under the same ProcessBridgeApi type
        // as the first instance.
        spm.register(ProcessBridgeApi.class, api);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager spm) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {

    }
}
