/*
 * Registers the Google Analytics client support with the plugin manager. It bundles the tracking
 * scripts, runtime data and language messages into one JavaScript resource, and registers the
 * configuration structure and a stylesheet. All of this happens in registerExtension; the other
 * lifecycle hooks do nothing.
 */
package com.inet.application.googleanalytics;

import com.inet.application.googleanalytics.structure.GoogleAnalyticsStructureProvider;
import com.inet.classloader.I18nMessages;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.theme.server.ThemeResource;

/**
 * Register Google Analytics with a given tracking ID.
 */
@PluginInfo( id = "application.gooogleanalytics", //
        version = "25.10.415", //
        flags = "core", //
        dependencies = "remotegui", //
        optionalDependencies = "theme", //
        packages = "", //
        icon = "com/inet/application/googleanalytics/client/analytics_48.png", //
        group = "samples")
public class GoogleAnalyticsServerPlugin implements ServerPlugin
{

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Add additional javascript to the client
        FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
        combinedFile.add( getClass(), "client/js/jquery.cookiebar.js" );
        combinedFile.add( getClass(), "client/js/googleanalytics.js" );
        // Runtime data and i18n messages go into the same combined file as the two scripts, so
        // they ship in one remotegui.lib.js resource for the remotegui plugin.
        combinedFile.addRuntimeData( new GoogleAnalyticsRuntimeData() );
        combinedFile.addMessages( new I18nMessages( "com.inet.application.googleanalytics.client.i18n.Language", GoogleAnalyticsServerPlugin.class ) );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 20000, "remotegui.lib.js", combinedFile ) );

        // register the configuration structure
        spm.register( ConfigStructureProvider.class, new GoogleAnalyticsStructureProvider() );

        // register the static resources
        FileCombiner.CombinedFile defaultCss = new FileCombiner.CombinedFile( "text/css" );
        // The stylesheet is contributed separately, as part of defaulttheme.css for remotegui, so
        // it applies even when the theme plugin is absent.
        defaultCss.add( getClass(), "/com/inet/application/googleanalytics/client/style/style.css" );
        spm.register( CombinedFileDescription.class,
                new CombinedFileDescription( "remotegui", 107, "defaulttheme.css", defaultCss ) );

        // "theme" is only an optional dependency, so the LESS theme resource is registered only
        // when that plugin is loaded. The anonymous Runnable is run at once, which keeps the
        // ThemeResource use inside this check.
        if( spm.isPluginLoaded( "theme" ) )
        {
            new Runnable()
            {
                @Override
                public void run()
                {
                    // getResource returns null if style.less is not on the classpath, and that
                    // null would be passed on to ThemeResource.
                    spm.register( ThemeResource.class, new ThemeResource( "remotegui",
                            GoogleAnalyticsServerPlugin.class.getResource( "/com/inet/application/googleanalytics/client/style/style.less" ) ) );
                }
            }.run();
        }
    }

    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // nothing to do yet
    }

    /**
     * init registers nothing, so every registration depends on registerExtension being called.
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        // nothing to do yet
    }

    @Override
    public void reset()
    {
        // nothing to do yet
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        // nothing to do yet
    }

}
