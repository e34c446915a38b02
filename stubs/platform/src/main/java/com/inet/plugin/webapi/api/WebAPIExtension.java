/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.plugin.webapi.api;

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
import com.inet.plugin.NamedExtension;
import com.inet.plugin.webapi.api.handler.RequestHandler;

public abstract class WebAPIExtension implements NamedExtension {

    public WebAPIExtension() {
    }

    public void setGenericRequestHandler(RequestHandler<?,?> handler) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public RequestHandler<?,?> getGenericRequestHandler() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public void registerRequestHandler(RequestHandler<?,?> handler) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public abstract Permission getRequiredPermission(jakarta.servlet.http.HttpServletRequest request, List<String> subPath);

    public abstract String getHelpPageKey();

    public abstract URL getIconURL();

    public abstract String extensionDisplayName();

    public abstract String extensionDescription();
}
