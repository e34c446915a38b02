/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.http;

import java.io.IOException;

public interface PluginServlet {

    String getPathSpec();

    default void init(jakarta.servlet.ServletConfig config) throws jakarta.servlet.ServletException {
    }

    void service(jakarta.servlet.http.HttpServletRequest request, jakarta.servlet.http.HttpServletResponse response) throws jakarta.servlet.ServletException, IOException;

    default void destroy() {
    }
}
