/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.http.internal;

import java.io.IOException;
import java.util.function.Supplier;

import com.inet.remote.gui.AngularModule;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The host's hook for log-in: every AuthenticationStep registered with the ServerPluginManager is asked, in
 * registration order, before a request reaches a servlet (after the plug-ins' servlet filters), and told when the
 * request is done.
 */
public interface AuthenticationStep {

    /**
     * @param request the request
     * @param response the response
     * @param module the module whose path the request is below, or null
     * @return true to let the request go on; false if this step has answered it (e.g. 401 or 403)
     * @throws IOException if the answer cannot be written
     */
    boolean authenticate( HttpServletRequest request, HttpServletResponse response, AngularModule module ) throws IOException;

    /**
     * Called after the request, also when it failed, e.g. to unbind the user from the thread.
     * @param request the request
     */
    default void finished( HttpServletRequest request ) {
    }

    /**
     * Called while a request is served (after authenticate) whose work goes on later on other threads: a websocket
     * connection. What it returns is opened around each later piece of work and closed after it, e.g.
     * {@code () -> UserAccountScope.create( userId )}.
     * @param request the request that opens the connection
     * @return what binds the request's user to the thread again
     */
    default Supplier<AutoCloseable> keep( HttpServletRequest request ) {
        return () -> () -> {
        };
    }
}
