/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.config.structure.model;

/**
 * A key with the text shown for it.
 */
public class LocalizedKey {

    private final String key;

    private final String displayName;

    public LocalizedKey(String key, String displayName) {
        this.key = key;
        this.displayName = displayName;
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }
}
