/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.remote.gui.angular;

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
import com.inet.http.PluginServlet;

public abstract class AngularApplicationServlet implements PluginServlet {

    public AngularApplicationServlet(String path) {
    }

    public String getPath() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public String getPathSpec() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public void service(jakarta.servlet.http.HttpServletRequest request, jakarta.servlet.http.HttpServletResponse response) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public void addServiceMethod(ServiceMethod<?,?> method) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public abstract void handleGet(jakarta.servlet.http.HttpServletRequest request, jakarta.servlet.http.HttpServletResponse response, String pathInfo, HashMap<String,String> additionalData) throws IOException;
}
