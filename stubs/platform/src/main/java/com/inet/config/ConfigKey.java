/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.config;

/**
 * A key of the configuration with the value it has where the configuration holds none.
 */
public class ConfigKey {

    private final String key;

    final String defaultValue;

    public ConfigKey(String key, String defaultValue, Class<?> type) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }
}
