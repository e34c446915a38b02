/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.plugin;

/**
 * Registers extensions after the start: they go to the running registry.
 */
public abstract class DynamicExtensionManager {

    private static final DynamicExtensionManager INSTANCE = new DynamicExtensionManager() {
        @Override
        public <T> void register( Class<T> type, T extension ) {
            ServerPluginManager.getInstance().register( type, extension );
        }
    };

    public static DynamicExtensionManager getInstance() {
        return INSTANCE;
    }

    public abstract <T> void register(Class<T> type, T extension);
}
