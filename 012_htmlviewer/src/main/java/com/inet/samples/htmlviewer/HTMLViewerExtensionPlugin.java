/*
 * Registers a JavaScript file as a script resource for the reporting HTML viewer; the other
 * lifecycle hooks do nothing.
 */
package com.inet.samples.htmlviewer;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.renderer.html.viewer.HTMLViewerScriptResource;

/**
 * Simple HTML Viewer extension plugin. During extension registration a JavaScript file is provided
 * to the HTML viewer.
 */
@PluginInfo( dependencies="reporting", 
             icon="com/inet/samples/htmlviewer/htmlviewer_extension_48.png", 
             group="samples",
             id="htmlviewerextension",
             version="25.10.415")
public class HTMLViewerExtensionPlugin implements ServerPlugin {
    @Override
    public void registerExtension(ServerPluginManager pluginManager) {
        // The relative name is resolved against this class's package, so extension.js must sit in
        // the same package directory on the classpath.
        pluginManager.register(HTMLViewerScriptResource.class,HTMLViewerScriptResource.fileDescription(getClass().getResource( "extension.js")));
    }
    
    /**
     * The plugin holds no state, so initialisation, reset and restart need no work.
     */
    @Override
    public void init(ServerPluginManager pluginManager) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void restart() {
    }
    
}
