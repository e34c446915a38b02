/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.plugin.help;

import java.util.Arrays;

import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

/**
 * A provider of help pages: the help key, its id and the permissions needed to see it.
 */
public abstract class HelpProviderImpl {

    private final String helpKey;

    private final int helpId;

    private final Permission[] permissions;

    public HelpProviderImpl(String helpKey, int helpId, Permission... permissions) {
        this( helpKey, helpId, false, permissions );
    }

    public HelpProviderImpl(String helpKey, int helpId, boolean flag, Permission... permissions) {
        this.helpKey = helpKey;
        this.helpId = helpId;
        this.permissions = permissions;
    }

    /**
     * @return whether the current user may see the page: with one of the permissions of the provider, if it names any
     */
    public boolean isVisible(HelpPage helpPage) {
        return permissions == null || permissions.length == 0 || Arrays.stream( permissions ).anyMatch( p -> p != null && SystemPermissionChecker.checkAccess( p ) );
    }
}
