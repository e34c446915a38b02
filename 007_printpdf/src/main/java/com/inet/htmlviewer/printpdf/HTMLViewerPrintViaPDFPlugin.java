/*
 * Plugin that, when loaded by the server plugin manager, adds the script extension.js to the HTML
 * viewer and starts no server components of its own.
 */
package com.inet.htmlviewer.printpdf;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.renderer.html.viewer.HTMLViewerScriptResource;

/**
 * Registers the script {@code extension.js} as a resource of the HTML viewer.
 */
@PluginInfo( //
             id = "htmlviewer.printpdf", //
             dependencies = "reporting", //
             group = "samples", //
             version = "25.10.415", icon = "com/inet/htmlviewer/printpdf/htmlviewer_pdf_48.png" //
)
public class HTMLViewerPrintViaPDFPlugin implements ServerPlugin {

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // The script is resolved relative to this class's package, so extension.js must be
        // packaged alongside this class.
        spm.register( HTMLViewerScriptResource.class, HTMLViewerScriptResource.fileDescription( getClass().getResource( "extension.js" ) ) );
    }

    @Override
    public void init( ServerPluginManager spm )
    {
        // no server components
    }

    /**
     * The plugin holds no state, so reset and restart have nothing to clear or rebuild.
     */
    @Override
    public void reset()
    {
        // nothing
    }

    @Override
    public void restart()
    {
        // nothing
    }
}
