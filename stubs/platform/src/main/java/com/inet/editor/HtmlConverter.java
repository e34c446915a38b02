/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.editor;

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

public class HtmlConverter {

    public static String html2inlinedHtml(String html, boolean b1, boolean b2, boolean b3, Object extra) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }
}
