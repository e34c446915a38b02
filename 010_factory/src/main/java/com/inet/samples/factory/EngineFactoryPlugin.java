package com.inet.samples.factory;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.cache.Cache;

/**
 * Server plugin that installs a custom engine factory for the report cache.
 */
@PluginInfo(id = "enginefactory", dependencies = "reporting", group = "samples", version = "25.10.415", icon = "com/inet/samples/factory/enginefactory_48.png")
public class EngineFactoryPlugin implements ServerPlugin {

    /**
     * Nothing is registered here; the factory is installed in init.
     */
    @Override
    public void registerExtension( ServerPluginManager spm ) {
        //register extensions here e.g. features
    }

    @Override
    public void init( ServerPluginManager spm ) {
        // The cache's engine factory is set here in init, replacing any factory installed earlier
        // by this static call.
        Cache.setEngineFactory( new CustomEngineFactory() );
    }

    @Override
    public void reset() {

    }

    @Override
    public void restart() {

    }
}
