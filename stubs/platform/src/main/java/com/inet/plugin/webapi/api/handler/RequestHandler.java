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

public abstract class RequestHandler<I, O> {

    public RequestHandler(String... pathTokens) {
    }

    public String getName() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public void registerRequestHandler(RequestHandler<?,?> handler) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public void setGenericRequestHandler(RequestHandler<?,?> handler) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public abstract O handle(jakarta.servlet.http.HttpServletRequest request, jakarta.servlet.http.HttpServletResponse response, I requestBody, boolean flag) throws IOException;

    protected <T> T jsonFromRequestWithType(jakarta.servlet.http.HttpServletRequest request, Class<T> type) throws IOException {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public abstract String getHelpPageKey();

    public boolean isMethodAllowedForData(jakarta.servlet.http.HttpServletRequest request) {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public boolean isAllowedWithoutAuthentication() {
        throw new UnsupportedOperationException( "stand-in: not yet" );
    }

    public static abstract class WithCurrentPathToken<I, O, T> extends RequestHandler<I,O> {

        public WithCurrentPathToken(String... pathTokens) {
        }

        public abstract T typeFor(String pathToken);

        public abstract O handle(jakarta.servlet.http.HttpServletRequest request, jakarta.servlet.http.HttpServletResponse response, I requestBody, T pathValue, boolean flag) throws IOException;

        public O handle(jakarta.servlet.http.HttpServletRequest request, jakarta.servlet.http.HttpServletResponse response, I requestBody, boolean flag) throws IOException {
            throw new UnsupportedOperationException( "stand-in: not yet" );
        }
    }

    public static abstract class WithParentPathToken<I, O, T> extends RequestHandler<I,O> {

        public WithParentPathToken(String... pathTokens) {
        }

        public abstract O handle(jakarta.servlet.http.HttpServletRequest request, jakarta.servlet.http.HttpServletResponse response, I requestBody, T parentValue, List<String> path, boolean flag) throws IOException;

        public O handle(jakarta.servlet.http.HttpServletRequest request, jakarta.servlet.http.HttpServletResponse response, I requestBody, boolean flag) throws IOException {
            throw new UnsupportedOperationException( "stand-in: not yet" );
        }
    }
}
