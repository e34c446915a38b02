/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.http.servlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

/**
 * The HTTP request the current thread serves, and its session.
 */
public class SessionStore {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    public static HttpSession getHttpSession() {
        HttpServletRequest request = REQUEST.get();
        return request != null ? request.getSession( true ) : null;
    }

    /**
     * @param request the request the current thread serves, null when done
     */
    public static void setRequest( HttpServletRequest request ) {
        REQUEST.set( request );
    }
}
