package com.inet.samples.propertieschecker;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.PropertiesChecker;

@PluginInfo(id = "propertieschecker", group = "samples", dependencies = "reporting", version="25.10.415", icon="com/inet/samples/propertieschecker/prop_checker_48.png")
public class PropertiesCheckerPlugin implements ServerPlugin {

    /**
     * This method is used to register the CustomPropertiesChecker as
     * PropertiesChecker extension.
     */
    @Override
    public void registerExtension( ServerPluginManager spm ) {
        spm.register(PropertiesChecker.class, new CustomPropertiesChecker() );
    }

    /**
     * This method is called to initialize the plugin.
     */
    @Override
    public void init( ServerPluginManager spm ) {
        // do nothing
    }

    /**
     * This method is called to reset the plugin. It should release all
     * resources used.
     */
    @Override
    public void reset() {
        // do nothing
    }

    /**
     * This method is called to restart the plugin.
     */
    @Override
    public void restart() {
        // don't support restart.
    }
}
