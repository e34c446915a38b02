/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.config;

import java.util.Collection;

/**
 * Tells a listener which keys of a configuration got other values (type 2).
 */
public class ConfigurationModificationEvent extends ConfigurationChangeEvent {

    static final int TYPE = 2;

    private final Collection<String> changedKeys;

    ConfigurationModificationEvent(FileConfiguration configuration, boolean current, Collection<String> changedKeys) {
        super(TYPE, configuration, current);
        this.changedKeys = changedKeys;
    }

    public Collection<String> getChangedKeys() {
        return changedKeys;
    }
}
