/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.config;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.inet.logging.LogManager;

/**
 * The configurations of one run of the server, loaded from their files when first asked for.
 */
class FileConfigurationManager extends ConfigurationManager {

    private final File folder;

    private final String currentName;

    private final Map<String, FileConfiguration> configurations = new HashMap<>();

    private final List<ConfigurationChangeListener> listeners = new CopyOnWriteArrayList<>();

    FileConfigurationManager(File folder, String currentName) {
        this.folder = folder;
        this.currentName = currentName;
        get(currentName);
    }

    /**
     * @return the configuration "scope/name"; null for an unknown scope or a configuration that has no file and is
     *         not the current one
     */
    @Override
    public synchronized Configuration get(String name) {
        FileConfiguration configuration = configurations.get(name);
        if (configuration == null) {
            int slash = name.indexOf('/');
            int scope = slash < 0 ? -1 : Arrays.asList(SCOPE_NAMES).indexOf(name.substring(0, slash));
            File file = new File(folder, name + ".properties");
            if (scope < 0 || !(file.isFile() || name.equals(currentName))) {
                return null;
            }
            try {
                configuration = new FileConfiguration(scope, name.substring(slash + 1), file, this);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            configurations.put(name, configuration);
        }
        return configuration;
    }

    @Override
    public Configuration getCurrent() {
        return get(currentName);
    }

    @Override
    public void addConfigurationChangeListener(ConfigurationChangeListener listener) {
        listeners.add(listener);
    }

    void fire(ConfigurationChangeEvent event) {
        for (ConfigurationChangeListener listener : listeners) {
            try {
                listener.configurationChanged(event);
            } catch (RuntimeException ex) {
                LogManager.getConfigLogger().error(ex);
            }
        }
    }
}
