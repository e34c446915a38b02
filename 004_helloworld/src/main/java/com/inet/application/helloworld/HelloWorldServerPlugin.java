/*
 * Registers a servlet with the server. The plugin manager calls registerExtension, which hands a
 * new HelloWorldPluginServlet to it as a PluginServlet extension. The init, reset and restart
 * hooks are left empty.
 */
package com.inet.application.helloworld;

import com.inet.http.PluginServlet;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * Register our HelloWorld servlet.
 */
@PluginInfo(
    id = "application.helloworld",
    group = "samples",
    version = "25.10.415",
    icon = "com/inet/application/helloworld/helloworld_48.png"
    )
public class HelloWorldServerPlugin implements ServerPlugin {

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        // The servlet is registered under the PluginServlet type rather than its own class, and a
        // new instance is created on each call.
        spm.register( PluginServlet.class, new HelloWorldPluginServlet() );
    }

    @Override
    public void init( ServerPluginManager spm ) {
        // nothing to do
    }

    @Override
    public void reset() {
        // nothing to do
    }

    @Override
    public void restart() {
        // nothing to do
    }
}
