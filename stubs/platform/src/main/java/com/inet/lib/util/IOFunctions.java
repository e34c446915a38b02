/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.lib.util;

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

public class IOFunctions {

    public static void copyData(InputStream in, OutputStream out) throws IOException {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public static String readString(InputStream in, Charset charset) throws IOException {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public static File getFile(URL url) throws MalformedURLException {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public static URL getFileURL(String path) throws MalformedURLException {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public static URL getURLFromString(String value) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public static void deleteDir(Path dir) throws IOException {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }
}
