/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.usersandgroups.api;

/**
 * A value kept per user group under a key.
 */
public abstract class UserGroupField<T> {

    private final String key;

    public UserGroupField(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * @return the label shown for the field; here the key
     */
    public String getLabel() {
        return key;
    }
}
