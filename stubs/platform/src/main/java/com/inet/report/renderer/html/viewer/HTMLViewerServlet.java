/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 * It stands in for the report engine's HTML viewer: /viewer?<report request properties> has the report cache hand
 * out the engine for the request and answers the viewer page, which shows the request's properties and loads every
 * registered HTMLViewerScriptResource, served at /viewer/extension/<n>.js in the order of registration.
 */
package com.inet.report.renderer.html.viewer;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.inet.http.PluginServlet;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.cache.Cache;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class HTMLViewerServlet implements PluginServlet {

    private static final Pattern SCRIPT = Pattern.compile( "/extension/(\\d+)\\.js" );

    @Override
    public String getPathSpec() {
        return "/viewer";
    }

    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws IOException {
        List<HTMLViewerScriptResource> scripts = ServerPluginManager.getInstance().get( HTMLViewerScriptResource.class );
        String pathInfo = request.getPathInfo();
        if( pathInfo == null || pathInfo.equals( "/" ) ) {
            Properties properties = new Properties();
            request.getParameterMap().forEach( ( key, values ) -> properties.setProperty( key, values[0] ) );
            Engine engine;
            try {
                engine = Cache.getEngine( properties, request );
            } catch( ReportException ex ) {
                response.sendError( HttpServletResponse.SC_FORBIDDEN, ex.getMessage() );
                return;
            }
            StringBuilder page = new StringBuilder( "<!DOCTYPE html>\n<html><head><title>Report viewer</title></head><body>\n<pre>" );
            page.append( StringFunctions.encodeHTML( engine.getProperties().toString() ) ).append( "</pre>\n" );
            for( int i = 0; i < scripts.size(); i++ ) {
                page.append( "<script src=\"" ).append( request.getContextPath() ).append( getPathSpec() ).append( "/extension/" ).append( i ).append( ".js\"></script>\n" );
            }
            response.setContentType( "text/html; charset=utf-8" );
            response.getWriter().write( page.append( "</body></html>\n" ).toString() );
            return;
        }
        Matcher script = SCRIPT.matcher( pathInfo );
        if( !script.matches() || Integer.parseInt( script.group( 1 ) ) >= scripts.size() ) {
            response.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        response.setContentType( "text/javascript; charset=utf-8" );
        try( InputStream in = scripts.get( Integer.parseInt( script.group( 1 ) ) ).getURL().openStream() ) {
            in.transferTo( response.getOutputStream() );
        }
    }
}
