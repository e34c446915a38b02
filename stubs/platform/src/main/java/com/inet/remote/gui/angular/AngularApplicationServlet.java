/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.remote.gui.angular;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.inet.http.ClientMessageException;
import com.inet.http.PluginServlet;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.permissions.AccessDeniedException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The servlet of a module below its path: GET serves the combined files of the remote GUI by name and hands any
 * other path (without its leading '/', null for the module path itself) to handleGet with the request parameters;
 * POST calls the service method named by the path, GET one of method type 2 (it writes its answer itself). A refused
 * access answers 403.
 */
public abstract class AngularApplicationServlet implements PluginServlet {

    private final String path;

    private final Map<String, ServiceMethod<?, ?>> methods = new ConcurrentHashMap<>();

    public AngularApplicationServlet(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getPathSpec() {
        return path;
    }

    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String pathInfo = request.getPathInfo();
        String name = pathInfo == null ? null : pathInfo.startsWith( "/" ) ? pathInfo.substring( 1 ) : pathInfo;
        switch( request.getMethod() ) {
            case "GET":
            case "HEAD":
                if( name != null && !name.isEmpty() && AngularContentService.serveCombined( response, name ) ) {
                    return;
                }
                ServiceMethod<?, ?> method = name == null ? null : methods.get( name );
                if( method != null && method.getMethodType() == 2 ) {
                    invoke( request, response, name ); // e.g. an image the page loads by its address
                    return;
                }
                HashMap<String, String> params = new HashMap<>();
                request.getParameterMap().forEach( ( key, values ) -> params.put( key, values[0] ) );
                handleGet( request, response, name, params );
                return;
            case "POST":
                invoke( request, response, name );
                return;
            default:
                response.sendError( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
        }
    }

    /**
     * Calls a service method with the JSON of the request body and answers with the JSON of its result.
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private void invoke( HttpServletRequest request, HttpServletResponse response, String name ) throws IOException {
        ServiceMethod method = name == null ? null : methods.get( name );
        if( method == null ) {
            response.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        Json json = new Json();
        Object output;
        try {
            Object input = json.fromJson( new InputStreamReader( request.getInputStream(), StandardCharsets.UTF_8 ), method.getInputType(), null, null );
            output = method.invoke( request, response, input );
        } catch( ClientMessageException | JsonException e ) {
            response.sendError( HttpServletResponse.SC_BAD_REQUEST, e.getMessage() );
            return;
        } catch( AccessDeniedException e ) {
            response.sendError( HttpServletResponse.SC_FORBIDDEN, e.getMessage() );
            return;
        }
        if( method.getMethodType() == 1 && !response.isCommitted() ) {
            response.setContentType( "application/json; charset=utf-8" );
            response.getOutputStream().write( json.toJson( output ).getBytes( StandardCharsets.UTF_8 ) );
        }
    }

    public void addServiceMethod(ServiceMethod<?,?> method) {
        methods.put( method.getMethodName(), method );
    }

    public abstract void handleGet(HttpServletRequest request, HttpServletResponse response, String pathInfo, HashMap<String,String> additionalData) throws IOException;
}
