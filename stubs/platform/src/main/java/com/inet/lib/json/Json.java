/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.lib.json;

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

public class Json {

    public static final Map<String,Object> NULL_MAP = null;

    public Json() {
    }

    public String toJson(Object value) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public void toJson(Object value, Appendable out) throws IOException {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public <T> T fromJson(String json, Class<T> type) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public <T> T fromJson(String json, Type type) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public <T> T fromJson(String json, Type type, Map<String,Object> context) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public <T> T fromJson(InputStream in, Class<T> type) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public <T> T fromJson(InputStream in, Type type, Map<String,Object> context, Object extra) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public <T> T fromJson(Reader reader, Type type, Map<String,Object> context, Object extra) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }
}
