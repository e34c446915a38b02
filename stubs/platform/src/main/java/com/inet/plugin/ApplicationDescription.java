/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.plugin;

import com.inet.shared.utils.Version;

/**
 * The description of the running product, as registered with the ServerPluginManager.
 */
public abstract class ApplicationDescription {

    public static ApplicationDescription get() {
        return ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
    }

    public abstract Version getVersion();

    public abstract String getApplicationName();

    public abstract String getDefaultSupportAddress();
}
