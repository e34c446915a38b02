/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.file;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.function.Supplier;

import com.inet.classloader.I18nMessages;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

/**
 * Serves the combined files: each registered CombinedFileDescription of an application and name adds its parts, in
 * the order of the priorities.
 */
public class FileCombiner {

    /**
     * Writes the combined file of the application with this name.
     * @param application the application, e.g. "remotegui"
     * @param name the file name, e.g. "remotegui.lib.js"
     * @return the content type and the content, or null if no part of this name is registered
     * @throws IOException if a part cannot be read
     */
    public static String[] combine( String application, String name ) throws IOException {
        List<CombinedFileDescription> parts = parts( application, name );
        if( parts.isEmpty() ) {
            return null;
        }
        StringBuilder content = new StringBuilder();
        for( CombinedFileDescription desc : parts ) {
            desc.file.writeTo( content );
        }
        return new String[] { parts.get( 0 ).file.contentType, content.toString() };
    }

    /**
     * @param application the application, e.g. "remotegui"
     * @param name the file name, e.g. "remotegui.lib.js"
     * @return the registered parts of the combined file, in the order of their priorities
     */
    public static List<CombinedFileDescription> parts( String application, String name ) {
        List<CombinedFileDescription> parts = new ArrayList<>();
        for( CombinedFileDescription desc : ServerPluginManager.getInstance().get( CombinedFileDescription.class ) ) {
            if( desc.application.equals( application ) && desc.fileName.equals( name ) ) {
                parts.add( desc );
            }
        }
        parts.sort( Comparator.comparingInt( d -> d.priority ) );
        return parts;
    }

    /**
     * A virtual file made of class path resources, client messages and runtime data.
     */
    public static class CombinedFile {

        private final String contentType;

        private final List<Object> parts = new ArrayList<>();

        public CombinedFile(String contentType, URL... resources) {
            this.contentType = contentType;
            parts.addAll( List.of( resources ) );
        }

        public void add(Class<?> loader, String name) {
            URL url = loader.getResource( name );
            if( url == null ) {
                LogManager.getLogger( "Plugins" ).error( "Resource " + name + " of " + loader.getName() + " not found for a combined file" );
                return;
            }
            parts.add( url );
        }

        /**
         * Adds the messages for the client's locale as entries of the JavaScript object window.i18n.
         * @param messages the messages
         */
        public void addMessages(I18nMessages messages) {
            parts.add( messages );
        }

        /**
         * Adds data computed for each request: the JSON of the object (of its get() if it is a Supplier) as
         * window.runtimeData[simple class name].
         * @param runtimeData the data
         */
        public void addRuntimeData(Object runtimeData) {
            parts.add( new Object[] { runtimeData } );
        }

        /**
         * @param out receives the content of the parts
         * @throws IOException if a resource cannot be read
         */
        void writeTo( StringBuilder out ) throws IOException {
            Json json = new Json();
            for( Object part : parts ) {
                if( part instanceof URL ) {
                    try( InputStream in = ((URL)part).openStream() ) {
                        out.append( new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
                    }
                } else if( part instanceof I18nMessages ) {
                    Locale locale = ClientLocale.getThreadLocale();
                    ResourceBundle bundle = ((I18nMessages)part).getBundle( locale );
                    TreeMap<String, String> map = new TreeMap<>();
                    for( String key : bundle.keySet() ) {
                        map.put( key, bundle.getString( key ) );
                    }
                    out.append( "window.i18n = Object.assign( window.i18n || {}, " ).append( json.toJson( map ) ).append( " );" );
                } else {
                    Object data = ((Object[])part)[0];
                    Object value = data instanceof Supplier ? ((Supplier<?>)data).get() : data;
                    out.append( "(window.runtimeData = window.runtimeData || {})[" ).append( json.toJson( data.getClass().getSimpleName() ) ).append( "] = " )
                       .append( json.toJson( value ) ).append( ";" );
                }
                out.append( '\n' );
            }
        }
    }
}
