/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 * It stands in for the report engine's HTML viewer: a script that the viewer page loads (see HTMLViewerServlet).
 */
package com.inet.report.renderer.html.viewer;

import java.net.URL;

public class HTMLViewerScriptResource {

    private final URL script;

    private HTMLViewerScriptResource( URL script ) {
        this.script = script;
    }

    public static HTMLViewerScriptResource fileDescription( URL script ) {
        return new HTMLViewerScriptResource( script );
    }

    public URL getURL() {
        return script;
    }
}
