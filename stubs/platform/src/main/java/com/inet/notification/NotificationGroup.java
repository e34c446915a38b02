/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.notification;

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
import com.inet.config.structure.model.LocalizedKey;
import com.inet.plugin.NamedExtension;

public abstract class NotificationGroup implements NamedExtension {

    public abstract URL getIconURL();

    public abstract String getDisplayName();

    public LocalizedKey getParentGroup() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public boolean isDefaultActiveForWebnotifications() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public boolean canBeConfiguredByUser() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }
}
