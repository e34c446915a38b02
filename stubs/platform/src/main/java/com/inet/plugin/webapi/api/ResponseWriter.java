/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.plugin.webapi.api;

import java.io.IOException;
import java.util.Collections;

import com.inet.lib.json.Json;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Writes the answers of the web API.
 */
public class ResponseWriter {

    /**
     * Sets the status 404, leaving the body empty.
     */
    public static void notFound(HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    }

    /**
     * Answers 404 with the message, as the JSON object {"error": message}.
     */
    public static void notFound(HttpServletResponse response, String message) throws IOException {
        error(response, HttpServletResponse.SC_NOT_FOUND, message);
    }

    /**
     * Writes the value as JSON.
     */
    public static void json(HttpServletResponse response, Object value) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        new Json().toJson(value, response.getWriter());
    }

    public static void html(HttpServletResponse response, String html) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(html);
    }

    static void error(HttpServletResponse response, int status, String message) throws IOException {
        response.setStatus(status);
        json(response, Collections.singletonMap("error", message));
    }
}
