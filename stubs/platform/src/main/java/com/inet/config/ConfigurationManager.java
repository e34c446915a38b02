/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.config;

import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.internal.PluginHost;

/**
 * Manages the configurations, named "scope/name", each a properties file under the folder "configuration" of the
 * data folder, e.g. configuration/System/Default.properties. Settings (a start argument key=value wins over the system
 * property server.&lt;key&gt;): "configuration" names the current configuration (default "System/Default"); "recovery"
 * names a recovery configuration, on which the server then runs instead.
 */
public abstract class ConfigurationManager {

    static final String[] SCOPE_NAMES = { "User", "System" };

    private static FileConfigurationManager instance;

    public static synchronized ConfigurationManager getInstance() {
        if (instance == null) {
            String current = isRecoveryMode() ? getRecoveryConfiguration() : setting("configuration", "System/Default");
            instance = new FileConfigurationManager(PluginHost.getDataFolder().resolve("configuration").toFile(), current);
        }
        return instance;
    }

    /**
     * Called by the host when it stops: forgets the loaded configurations and their listeners, so that the next
     * start reads the files again.
     */
    public static synchronized void close() {
        instance = null;
    }

    public static String getRecoveryConfiguration() {
        return setting("recovery", null);
    }

    private static String setting(String key, String defaultValue) {
        return ServerPluginManager.getInstance().getStartProperties().getProperty(key, System.getProperty("server." + key, defaultValue));
    }

    public static boolean isRecoveryMode() {
        return getRecoveryConfiguration() != null;
    }

    /**
     * The stand-in never runs as help center only.
     */
    public static boolean isHelpCenterMode() {
        return false;
    }

    public static String getScopeName(int scope) {
        return SCOPE_NAMES[scope];
    }

    public abstract Configuration get(String name);

    public abstract Configuration getCurrent();

    public abstract void addConfigurationChangeListener(ConfigurationChangeListener listener);
}
