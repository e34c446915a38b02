/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.plugin.webapi.api.handler;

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
import com.inet.id.GUID;

public abstract class GUIDInfoHandler {

    public GUIDInfoHandler() {
    }

    public void registerRequestHandler(RequestHandler<?,?> handler) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public abstract void handle(jakarta.servlet.http.HttpServletRequest request, jakarta.servlet.http.HttpServletResponse response, GUID id, List parameters, boolean preview) throws IOException;

    public abstract String getHelpPageKey();
}
