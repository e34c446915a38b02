/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.remote.gui;

import java.util.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.nio.charset.*;
import java.util.function.*;
import java.util.concurrent.*;
import java.lang.reflect.Type;
import java.lang.reflect.ParameterizedType;
import javax.net.ssl.*;
import java.security.cert.*;
import com.inet.permissions.Permission;

public abstract class AngularModule implements IModule {

    public abstract String getName();

    public abstract String getPath();

    public abstract String getDescription();

    public String getIconUrl() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public URL getBigIconUrl(int preferredSize) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public boolean isInternal() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public Permission getRequiredPermission() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public boolean authenticationRequired() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public String getColor() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public boolean availableInRecovery() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public String getFeatureLicenseKey() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }
}
