/*
 * Plugin that registers a UrlCookie instance with the plugin manager as a servlet Filter
 * extension; its init, reset and restart hooks do nothing.
 */
package com.inet.authentication.urlcookie;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.Filter;

/**
 * Registers the URL cookie filter.
 */
@PluginInfo(id = "urlcookie", version = "25.10.415", group = "samples", icon = "com/inet/authentication/urlcookie/cookie_48.png")
public class UrlCookieServerPlugin implements ServerPlugin {

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Each call creates one new UrlCookie and registers it under the Filter interface type.
        spm.register( Filter.class, new UrlCookie() );
    }

    @Override
    public void init( ServerPluginManager spm )
    {

    }

    @Override
    public void reset()
    {

    }

    @Override
    public void restart()
    {

    }
}
