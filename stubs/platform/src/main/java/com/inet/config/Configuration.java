/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.config;

import java.util.Properties;

/**
 * One stored configuration: a properties file in the data folder.
 */
public interface Configuration {

    Properties getProperties();

    String get(ConfigKey key);

    void put(ConfigKey key, String value);

    void putAll(Properties properties);

    void flush() throws Exception;
}
