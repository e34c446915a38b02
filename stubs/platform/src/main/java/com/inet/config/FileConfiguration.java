/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

/**
 * A configuration kept in a properties file: read when it is loaded, written by flush. Each change is written at
 * once and then told to the manager's listeners.
 */
class FileConfiguration implements Configuration {

    final int scope;

    final String name;

    private final File file;

    private final FileConfigurationManager manager;

    private final Properties properties = new Properties();

    FileConfiguration(int scope, String name, File file, FileConfigurationManager manager) throws IOException {
        this.scope = scope;
        this.name = name;
        this.file = file;
        this.manager = manager;
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
    }

    @Override
    public Properties getProperties() {
        synchronized (properties) {
            Properties copy = new Properties();
            copy.putAll(properties);
            return copy;
        }
    }

    @Override
    public String get(ConfigKey key) {
        return properties.getProperty(key.getKey(), key.defaultValue);
    }

    @Override
    public void put(ConfigKey key, String value) {
        Properties change = new Properties();
        change.setProperty(key.getKey(), value);
        putAll(change);
    }

    @Override
    public void putAll(Properties change) {
        List<String> changedKeys = new ArrayList<>();
        synchronized (properties) {
            for (String key : change.stringPropertyNames()) {
                String value = change.getProperty(key);
                if (!Objects.equals(properties.setProperty(key, value), value)) {
                    changedKeys.add(key);
                }
            }
            if (changedKeys.isEmpty()) {
                return;
            }
            try {
                flush();
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        manager.fire(new ConfigurationModificationEvent(this, manager.getCurrent() == this, changedKeys));
    }

    @Override
    public void flush() throws IOException {
        synchronized (properties) {
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                properties.store(out, ConfigurationManager.getScopeName(scope) + "/" + name);
            }
        }
    }
}
