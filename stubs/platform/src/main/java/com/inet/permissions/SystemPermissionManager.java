/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.permissions;

/**
 * Registers the permissions of the plug-ins.
 */
public class SystemPermissionManager {

    /**
     * @return the permission with the id, known from now on; the stand-in keeps no tree of permissions, so category,
     *         parent and order only matter to a permission page it does not have
     */
    public static Permission add(String id, String category, String parent, int order, boolean flag, Class<?> pluginClass) {
        return Permission.valueOfExistingOrCreate(id);
    }
}
