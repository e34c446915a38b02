/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.shared.servlet;

public class ProxyHttpServletRequest {

    /** "scheme://host:port" of the server as the client addressed it. */
    public static String getHttpServerPort(jakarta.servlet.http.HttpServletRequest request) {
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
    }
}
