/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.http.utils;

import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;

/**
 * Mime types by file name extension.
 */
public class MimeTypes {

    private static final Map<String, String> TYPES = Map.ofEntries( Map.entry( "html", "text/html; charset=utf-8" ), Map.entry( "htm", "text/html; charset=utf-8" ),
                                                                     Map.entry( "js", "application/javascript; charset=utf-8" ), Map.entry( "css", "text/css; charset=utf-8" ),
                                                                     Map.entry( "json", "application/json; charset=utf-8" ), Map.entry( "txt", "text/plain; charset=utf-8" ),
                                                                     Map.entry( "svg", "image/svg+xml" ), Map.entry( "png", "image/png" ), Map.entry( "less", "text/plain; charset=utf-8" ),
                                                                     Map.entry( "woff2", "font/woff2" ), Map.entry( "pdf", "application/pdf" ), Map.entry( "zip", "application/zip" ) );

    public static String getMimeType(String fileName) {
        String ext = fileName.substring( fileName.lastIndexOf( '.' ) + 1 ).toLowerCase( Locale.ROOT );
        String type = TYPES.get( ext );
        if( type == null ) {
            type = URLConnection.guessContentTypeFromName( fileName );
        }
        return type != null ? type : "application/octet-stream";
    }
}
