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

public class StringFunctions {

    public static boolean isEmpty(String s) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public static String encodeHTML(String s) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public static String encodeHTML(String s, boolean flag) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public static String decodeHTML(String s) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public static String getUserFriendlyErrorMessage(Throwable t) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }
}
