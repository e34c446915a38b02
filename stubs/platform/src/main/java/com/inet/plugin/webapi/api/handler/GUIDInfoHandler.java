/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.plugin.webapi.api.handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.inet.id.GUID;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The handler of "/{guid}/..." paths of the older web API generation, which keeps its sub handlers; the stand-in's web
 * API serves the RequestHandler trees of the extensions only.
 */
public abstract class GUIDInfoHandler {

    private final List<RequestHandler<?, ?>> handlers = new ArrayList<>();

    public GUIDInfoHandler() {
    }

    public void registerRequestHandler(RequestHandler<?,?> handler) {
        handlers.add(handler);
    }

    public abstract void handle(HttpServletRequest request, HttpServletResponse response, GUID id, List parameters, boolean preview) throws IOException;

    public abstract String getHelpPageKey();
}
