/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.plugin.internal;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.plugin.ApplicationDescription;
import com.inet.shared.utils.Version;

/**
 * The description of the running server, from the settings application.name (default "Plug-in host"),
 * application.version (default 26.10) and support.address (default empty).
 */
class ProductDescription extends ApplicationDescription {

    static final ConfigKey NAME = new ConfigKey("application.name", "Plug-in host", String.class);

    static final ConfigKey VERSION = new ConfigKey("application.version", "26.10", String.class);

    static final ConfigKey SUPPORT_ADDRESS = new ConfigKey("support.address", "", String.class);

    private static String setting(ConfigKey key) {
        return ConfigurationManager.getInstance().getCurrent().get(key);
    }

    @Override
    public Version getVersion() {
        return new Version(setting(VERSION));
    }

    @Override
    public String getApplicationName() {
        return setting(NAME);
    }

    @Override
    public String getDefaultSupportAddress() {
        return setting(SUPPORT_ADDRESS);
    }
}
