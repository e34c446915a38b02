/*
 * Registers the embedding-mode script and stylesheets with the plugin manager, so they are served
 * as part of the remotegui web client's combined files. The lifecycle hooks do nothing.
 */
package com.inet.application.embedded;

import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.theme.server.ThemeResource;

/**
 * The plugin to embed the remotegui module into other applications
 */
@PluginInfo(
        id = "application.embedded",
        version = "25.10.415",
        flags = "core",
        packages = "",
        dependencies = "remotegui",
        optionalDependencies = "theme",
        icon = "com/inet/application/embedded/embeddeded_48.png",
        group = "samples"
)
public class EmbeddedServerPlugin implements ServerPlugin {

    @Override
    public void init(ServerPluginManager spm) {
    }

    @Override
    public void restart() {

    }

    @Override
    public void reset() {

    }

    @Override
    public void registerExtension(ServerPluginManager spm) {
        // The MIME type and charset given here set how the combined script is described when it is
        // delivered.
        FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
        combinedFile.add(getClass(), "webgui/embeddedMode.js");
        // Adds embeddedMode.js to the combined file remotegui.lib.js under the remotegui key.
        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 10000, "remotegui.lib.js", combinedFile));


        // Theme is only an optional dependency, so the LESS resource is registered only when that
        // plugin is loaded.
        if (spm.isPluginLoaded("theme")) {
            spm.register(ThemeResource.class, new ThemeResource(100, "remotegui", getClass().getResource("webgui/embeddedMode.less")));
        }

        FileCombiner.CombinedFile css = new FileCombiner.CombinedFile("text/css; charset=utf-8");
        css.add(getClass(), "webgui/embeddedMode.css");
        // The plain CSS is registered whether or not the theme plugin is present, and is joined
        // into defaulttheme.css.
        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 100, "defaulttheme.css", css));
    }
}
