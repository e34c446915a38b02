/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.file;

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
import com.inet.classloader.I18nMessages;

public class FileCombiner {

    public static class CombinedFile {

        public CombinedFile(String contentType, URL... resources) {
        }

        public void add(Class<?> loader, String name) {
            throw new UnsupportedOperationException( "stand-in: not yet" );
        }

        public void addMessages(I18nMessages messages) {
            throw new UnsupportedOperationException( "stand-in: not yet" );
        }

        public void addRuntimeData(Object runtimeData) {
            throw new UnsupportedOperationException( "stand-in: not yet" );
        }
    }
}
