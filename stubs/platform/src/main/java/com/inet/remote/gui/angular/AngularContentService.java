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

public class AngularContentService {

    public static void serveStaticContent(jakarta.servlet.http.HttpServletRequest request, jakarta.servlet.http.HttpServletResponse response, URL url, String path, boolean flag) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public static void serveStaticContent(jakarta.servlet.http.HttpServletRequest request, jakarta.servlet.http.HttpServletResponse response, URL url, Map<String,String> replacements, String path, boolean flag) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public static void serveTemplate(jakarta.servlet.http.HttpServletRequest request, jakarta.servlet.http.HttpServletResponse response, Map<String,String> replacements, ModuleMetaData metaData) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }
}
