package com.inet.application.currenttime;

import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.http.PluginServlet;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.IModule;

import java.net.URL;

/**
 * The combined file below is registered under "remotegui", which this plugin lists as its
 * dependency.
 */
@PluginInfo(  
        id          = "application.currenttime",
        group       = "samples",
        version     = "25.10.415",
        dependencies= "remotegui",
        icon        = "com/inet/application/currenttime/icon_48.png"
)

public class SampleApplicationServerPlugin implements ServerPlugin
{
    /**
     * Path to the "application specific" populated JS file. When requested from the
     * browser, this will include "sampleapplication.js".
     */
    final static String APPLICATION_SPECIFIC_JS = "sampleapplication.app.js";

    public SampleApplicationServerPlugin()
    {
    }
    
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // RemoteGUI
        spm.register( IModule.class, new SampleApplicationModule() );
        // Handler for the same package (this allows for "relative" URL access
        // from the Angular code to static resources in this package)
        spm.register( PluginServlet.class, new SampleApplicationHandler() );
        // make the JS file available in addition
        final FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8", new URL[0]);
        // Adds sampleapplication.js, located through this class, as the content of the combined
        // file.
        combinedFile.add( getClass(), "sampleapplication.js" );
        // Registered under "remotegui" with the name the handler adds to its page, so the browser
        // loads the script as sampleapplication.app.js; renaming either side leaves the page
        // without its script.
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 
                                                                                  APPLICATION_SPECIFIC_JS, 
                                                                                  combinedFile));
    }
    
    /**
     * {@link ServerPlugin#reset()}
     */
    @Override
    public void reset()
    {
        // nothing to do
    }

    /**
     * {@link ServerPlugin#init(ServerPluginManager)}
     */
    @Override
    public void init( ServerPluginManager manager )
    {
        // nothing to do
    }

    /**
     * {@link ServerPlugin#restart()}
     */
    @Override
    public void restart()
    {
        // nothing to do
    }
}
