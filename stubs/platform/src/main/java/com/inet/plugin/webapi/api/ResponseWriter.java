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

public class ResponseWriter {

    public static void notFound(jakarta.servlet.http.HttpServletResponse response) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public static void notFound(jakarta.servlet.http.HttpServletResponse response, String message) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public static void json(jakarta.servlet.http.HttpServletResponse response, Object value) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public static void html(jakarta.servlet.http.HttpServletResponse response, String html) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }
}
