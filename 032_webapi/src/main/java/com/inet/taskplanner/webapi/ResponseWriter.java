package com.inet.taskplanner.webapi;

import com.inet.lib.json.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Helper class for sending general responses like 404, 403, HTML or JSON. Effectively zips up a few uncommon
 * operations into a single method to access, and makes it more verbose when reading the code while hiding that details
 *
 */
public class ResponseWriter
{
    /**
     * Sends 404 response
     *
     * @param response to send 404 for
     */
    public static void sendNotFound( HttpServletResponse response )
    {
        // Sets status and type only; nothing is written, so the body stays empty. Callers may
        // still throw afterwards, as the execute and import handlers do.
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        response.setContentType("application/json");
    }

    /**
     * Send response forbidden, without further content
     *
     * @param response to send 403 for
     */
    public static void sendForbidden( HttpServletResponse response )
    {
        // Like sendNotFound, no body is written.
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        response.setContentType("application/json");
    }

    /**
     * Sets 200 as success and the content as HTML UTF-8.
     *
     * @param response to send html
     * @param htmlString to send
     * @throws IOException if write to response fails
     */
    public static void sendHtml( HttpServletResponse response, String htmlString ) throws IOException
    {
        // The charset is given both in the content type and explicitly, matching the UTF-8 bytes
        // written below.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("text/html; charset=utf-8");
        response.setCharacterEncoding("utf-8");
        response.getOutputStream().write(htmlString.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes a 200 response with given data.
     *
     * @param response to send data on
     * @param data to send
     * @throws IOException if write to response fails
     */
    public static void sendJson( HttpServletResponse response, Object data ) throws IOException
    {
        // No charset is set for JSON, but the body is always encoded as UTF-8.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("application/json");
        String json = new Json().toJson(data);
        response.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
    }
}
