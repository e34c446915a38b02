/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.notification;

import java.net.URL;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.plugin.NamedExtension;

/**
 * A category of notifications; its extension name is the grouping key of its notifications.
 */
public abstract class NotificationGroup implements NamedExtension {

    public abstract URL getIconURL();

    public abstract String getDisplayName();

    /**
     * @return the group above this one; null for a group at the top
     */
    public LocalizedKey getParentGroup() {
        return null;
    }

    public boolean isDefaultActiveForWebnotifications() {
        return true;
    }

    public boolean canBeConfiguredByUser() {
        return true;
    }
}
