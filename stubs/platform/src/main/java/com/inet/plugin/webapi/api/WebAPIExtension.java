/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.plugin.webapi.api;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import com.inet.permissions.Permission;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The sub tree of the web API at /api/&lt;extension name&gt;/, made of the registered request handlers (see
 * RequestHandler for how a path finds its handler) and served by WebAPIServlet.
 */
public abstract class WebAPIExtension implements NamedExtension {

    /**
     * The node that holds the handlers; the path of the extension alone is not found.
     */
    final RequestHandler<Void, Void> root = new RequestHandler<Void, Void>() {

        @Override
        public Void handle(HttpServletRequest request, HttpServletResponse response, Void requestBody, boolean flag) throws IOException {
            ResponseWriter.notFound(response);
            return null;
        }

        @Override
        public String getHelpPageKey() {
            return WebAPIExtension.this.getHelpPageKey();
        }
    };

    private RequestHandler<?, ?> genericRequestHandler;

    public WebAPIExtension() {
    }

    public void setGenericRequestHandler(RequestHandler<?,?> handler) {
        genericRequestHandler = handler;
        root.setGenericRequestHandler(handler);
    }

    public RequestHandler<?,?> getGenericRequestHandler() {
        return genericRequestHandler;
    }

    public void registerRequestHandler(RequestHandler<?,?> handler) {
        root.registerRequestHandler(handler);
    }

    /**
     * @param subPath the path tokens below the extension
     * @return the permission a request needs; null if logging in is enough
     */
    public abstract Permission getRequiredPermission(HttpServletRequest request, List<String> subPath);

    public abstract String getHelpPageKey();

    public abstract URL getIconURL();

    public abstract String extensionDisplayName();

    public abstract String extensionDescription();
}
