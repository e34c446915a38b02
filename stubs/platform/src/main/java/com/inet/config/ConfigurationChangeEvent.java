/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.config;

/**
 * Tells a listener that a configuration changed.
 */
public class ConfigurationChangeEvent {

    private final int type;

    private final FileConfiguration configuration;

    private final boolean current;

    ConfigurationChangeEvent(int type, FileConfiguration configuration, boolean current) {
        this.type = type;
        this.configuration = configuration;
        this.current = current;
    }

    public int getType() {
        return type;
    }

    public int getChangedConfigurationScope() {
        return configuration.scope;
    }

    public String getChangedConfigurationName() {
        return configuration.name;
    }

    public boolean isCurrentConfiguration() {
        return current;
    }

    public Configuration getChangedConfiguration() {
        return configuration;
    }
}
