/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.permissions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A system permission, known by its id. The stand-in has no texts of its own for permissions: the display name is
 * the id.
 */
public class Permission {

    private static final Map<String, Permission> PERMISSIONS = new ConcurrentHashMap<>();

    public static final Permission CONFIGURATION = valueOfExistingOrCreate("configuration");

    private final String id;

    private Permission(String id) {
        this.id = id;
    }

    public static Permission valueOfExistingOrCreate(String id) {
        return PERMISSIONS.computeIfAbsent(id, Permission::new);
    }

    /**
     * Categories only order the permissions on a permission page, which the stand-in does not have.
     */
    public static void createCategory(String id, int order, Class<?> pluginClass) {
    }

    public String getDisplayName() {
        return id;
    }

    /**
     * @return the id, by which the user store keeps the permissions of an account
     */
    @Override
    public String toString() {
        return id;
    }
}
