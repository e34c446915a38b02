/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.remote.gui.angular;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.inet.file.FileCombiner;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.util.StringFunctions;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Serves the pages and resources of the modules. A page is the module's HTML template inside the frame of the remote
 * GUI (a header with the module name and a link to the start page), with AngularJS, the combined files
 * remotegui.lib.js and defaulttheme.css and the module's scripts; relative addresses resolve below the module path.
 * In text resources and templates, each ${key} of the replacements is replaced by its value.
 */
public class AngularContentService {

    /** Where the host serves AngularJS from the org.webjars:angularjs jar. */
    public static final String ANGULAR_JS = "/webjars/angularjs/angular.min.js";

    public static void serveStaticContent(HttpServletRequest request, HttpServletResponse response, URL url, String path, boolean cacheable) throws IOException {
        serveStaticContent( request, response, url, null, path, cacheable );
    }

    /**
     * @param cacheable true if the client may cache the resource
     */
    public static void serveStaticContent(HttpServletRequest request, HttpServletResponse response, URL url, Map<String,String> replacements, String path, boolean cacheable) throws IOException {
        if( url == null ) {
            response.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        byte[] data;
        try( InputStream in = url.openStream() ) {
            data = in.readAllBytes();
        }
        String type = MimeTypes.getMimeType( url.getPath() );
        if( replacements != null && !replacements.isEmpty() && (type.startsWith( "text/" ) || type.startsWith( "application/javascript" )) ) {
            data = replace( new String( data, StandardCharsets.UTF_8 ), replacements ).getBytes( StandardCharsets.UTF_8 );
        }
        response.setContentType( type );
        response.setHeader( "Cache-Control", cacheable ? "max-age=3600" : "no-cache" );
        response.setContentLength( data.length );
        response.getOutputStream().write( data );
    }

    public static void serveTemplate(HttpServletRequest request, HttpServletResponse response, Map<String,String> replacements, ModuleMetaData metaData) throws IOException {
        if( metaData.template == null ) {
            response.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        String body;
        try( InputStream in = metaData.template.openStream() ) {
            body = new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
        if( replacements != null ) {
            body = replace( body, replacements );
        }
        String name = StringFunctions.encodeHTML( metaData.name != null ? metaData.name : metaData.path.substring( 1 ) );
        StringBuilder page = new StringBuilder();
        page.append( "<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n<meta charset=\"utf-8\">\n" );
        page.append( "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n" );
        if( metaData.pwaEnabled ) {
            page.append( "<meta name=\"mobile-web-app-capable\" content=\"yes\" data-pwa-prompt=\"" ).append( metaData.showPwaPrompt ).append( "\">\n" );
        }
        page.append( "<title>" ).append( name ).append( "</title>\n" );
        page.append( "<base href=\"" ).append( request.getContextPath() ).append( metaData.path ).append( "/\">\n" );
        if( !FileCombiner.parts( "remotegui", "defaulttheme.css" ).isEmpty() ) {
            page.append( "<link rel=\"stylesheet\" href=\"defaulttheme.css\">\n" );
        }
        page.append( "<script src=\"" ).append( request.getContextPath() ).append( ANGULAR_JS ).append( "\"></script>\n" );
        if( !FileCombiner.parts( "remotegui", "remotegui.lib.js" ).isEmpty() ) {
            page.append( "<script src=\"remotegui.lib.js\"></script>\n" );
        }
        for( String js : metaData.jsPaths ) {
            page.append( "<script src=\"" ).append( StringFunctions.encodeHTML( js ) ).append( "\"></script>\n" );
        }
        page.append( "</head>\n<body>\n<header class=\"remotegui-frame\"><a href=\"" ).append( request.getContextPath() ).append( "/\">Start page</a> <span>" )
            .append( name ).append( "</span></header>\n<main class=\"remotegui-content\">\n" ).append( body ).append( "\n</main>\n</body>\n</html>\n" );
        byte[] data = page.toString().getBytes( StandardCharsets.UTF_8 );
        response.setContentType( "text/html; charset=utf-8" );
        response.setHeader( "Cache-Control", "no-cache" );
        response.setContentLength( data.length );
        response.getOutputStream().write( data );
    }

    /**
     * @return the text with each ${key} replaced by the value of the key
     */
    private static String replace( String text, Map<String, String> replacements ) {
        for( Map.Entry<String, String> entry : replacements.entrySet() ) {
            text = text.replace( "${" + entry.getKey() + "}", String.valueOf( entry.getValue() ) );
        }
        return text;
    }

    /**
     * Serves a combined file of the remote GUI.
     * @param name the file name
     * @return false if there is no such combined file
     */
    public static boolean serveCombined( HttpServletResponse response, String name ) throws IOException {
        String[] combined = FileCombiner.combine( "remotegui", name );
        if( combined == null ) {
            return false;
        }
        byte[] data = combined[1].getBytes( StandardCharsets.UTF_8 );
        response.setContentType( combined[0] );
        response.setHeader( "Cache-Control", "no-cache" );
        response.setContentLength( data.length );
        response.getOutputStream().write( data );
        return true;
    }
}
