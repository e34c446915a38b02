/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.plugin;

import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

import com.inet.plugin.internal.PluginRegistry;

/**
 * The registry of extensions. The host (com.inet.plugin.internal.PluginHost) sets the instance when it starts.
 */
public abstract class ServerPluginManager {

    public static boolean IS_SERVLET_API = true;

    public static boolean DEBUG = Boolean.getBoolean( "server.debug" );

    private static volatile ServerPluginManager instance = new PluginRegistry( java.util.Set.of(), new Properties() );

    public static ServerPluginManager getInstance() {
        return instance;
    }

    /**
     * Makes the given manager the current one; called by the host on start.
     * @param manager the new manager
     */
    protected static void setInstance( ServerPluginManager manager ) {
        instance = manager;
    }

    public abstract <T> void register(Class<T> type, T extension);

    public abstract <T> List<T> get(Class<T> type);

    public abstract <T> T getSingleInstance(Class<T> type);

    public abstract <T> T getSingleInstanceByName(Class<T> type, String name, boolean flag);

    public abstract <T> T getOptionalInstance(Class<T> type);

    public abstract boolean isPluginLoaded(String pluginId);

    public abstract void runIfPluginLoaded(String pluginId, Executable executable);

    /**
     * Like runIfPluginLoaded with an Executable, which the supplier makes only if the plug-in is loaded.
     */
    public void runIfPluginLoaded(String pluginId, Supplier<Executable> executable) {
        if (isPluginLoaded(pluginId)) {
            executable.get().execute();
        }
    }

    public abstract ServerPluginManager.ServerPluginManagerState getState();

    public abstract Properties getStartProperties();

    public abstract String getCorePluginId();

    public abstract PluginDescription getPluginDescription(String pluginId);

    public enum ServerPluginManagerState {
        INIT, RUNNING, RESET;
    }
}
