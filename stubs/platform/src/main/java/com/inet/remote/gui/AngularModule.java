/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.remote.gui;

import java.net.URL;

import com.inet.permissions.Permission;

/**
 * A web application of the remote GUI: a tile of the start page that leads to its path.
 */
public abstract class AngularModule implements IModule {

    public abstract String getName();

    public abstract String getPath();

    public abstract String getDescription();

    public String getIconUrl() {
        return null;
    }

    public URL getBigIconUrl(int preferredSize) {
        return null;
    }

    public boolean isInternal() {
        return false;
    }

    public Permission getRequiredPermission() {
        return null;
    }

    public boolean authenticationRequired() {
        return false;
    }

    public String getColor() {
        return null;
    }

    public boolean availableInRecovery() {
        return false;
    }

    public String getFeatureLicenseKey() {
        return null;
    }
}
