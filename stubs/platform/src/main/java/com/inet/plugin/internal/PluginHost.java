/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.plugin.internal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import com.inet.authentication.base.BasicAuthenticationStep;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.ConfigurationPage;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.http.PluginServlet;
import com.inet.http.internal.AuthenticationStep;
import com.inet.http.internal.HttpHost;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager.ServerPluginManagerState;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.webapi.api.WebAPIServlet;
import com.inet.report.renderer.html.viewer.HTMLViewerServlet;

/**
 * The host: finds the plug-ins named in META-INF/services/com.inet.plugin.ServerPlugin, loads them in the order of
 * their dependencies, serves HTTP on 127.0.0.1 and resets them on stop.
 * <p>
 * Settings (a start argument key=value wins over the system property, which wins over the default):
 * <ul>
 * <li>data / server.data: the data folder, default ./data</li>
 * <li>port / server.port: the HTTP port on 127.0.0.1, default 9000 (0 takes a free port)</li>
 * </ul>
 */
public class PluginHost {

    static final String SERVICES = "META-INF/services/" + ServerPlugin.class.getName();

    private static final Logger LOGGER = LogManager.getLogger( "Plugins" );

    private static volatile PluginHost current;

    private final Path dataFolder;

    private final PluginRegistry registry;

    private final List<ServerPlugin> plugins = new ArrayList<>();

    private HttpHost http;

    private PluginHost( Path dataFolder, Properties startProperties ) {
        this.dataFolder = dataFolder;
        this.registry = new PluginRegistry( PluginRegistry.PLATFORM_PARTS, startProperties );
    }

    /**
     * Starts the server with the settings from the arguments (key=value) and system properties, and waits until it stops.
     * @param args start properties as key=value
     * @throws Exception if the start fails
     */
    public static void main( String[] args ) throws Exception {
        Properties props = new Properties();
        for( String arg : args ) {
            int idx = arg.indexOf( '=' );
            if( idx > 0 ) {
                props.setProperty( arg.substring( 0, idx ), arg.substring( idx + 1 ) );
            }
        }
        Path data = Paths.get( props.getProperty( "data", System.getProperty( "server.data", "data" ) ) );
        int port = Integer.parseInt( props.getProperty( "port", System.getProperty( "server.port", "9000" ) ) );
        PluginHost host = start( data, port, props );
        Runtime.getRuntime().addShutdownHook( new Thread( host::stop ) );
        host.http.join();
    }

    /**
     * Starts the server in this process.
     * @param dataFolder the data folder, created if missing
     * @param port the HTTP port on 127.0.0.1, 0 for a free one
     * @param startProperties the start properties (ServerPluginManager.getStartProperties())
     * @return the running host
     * @throws Exception if the start fails
     */
    public static synchronized PluginHost start( Path dataFolder, int port, Properties startProperties ) throws Exception {
        if( current != null ) {
            throw new IllegalStateException( "the host is already running" );
        }
        Path data = dataFolder.toAbsolutePath().normalize();
        Files.createDirectories( data );
        System.setProperty( "server.data", data.toString() );
        PluginHost host = new PluginHost( data, startProperties );
        current = host;
        try {
            RuntimeParts.register( host.registry );
            host.load();
            RuntimeParts.start();
            host.http = new HttpHost( host.registry, port );
            host.http.start();
            host.registry.setState( ServerPluginManagerState.RUNNING );
            for( ServerPluginManagerListener listener : host.registry.get( ServerPluginManagerListener.class ) ) {
                listener.vetoFinished( null );
            }
            LOGGER.status( "Server started on http://127.0.0.1:" + host.getPort() + "/ with data folder " + data );
        } catch( Exception | Error e ) {
            host.stop();
            throw e;
        }
        return host;
    }

    /**
     * @return the data folder of the running host, else the setting server.data (default ./data)
     */
    public static Path getDataFolder() {
        PluginHost host = current;
        return host != null ? host.dataFolder : Paths.get( System.getProperty( "server.data", "data" ) ).toAbsolutePath();
    }

    /**
     * @return the running host or null
     */
    public static PluginHost getCurrent() {
        return current;
    }

    /**
     * @return the HTTP port the server listens on
     */
    public int getPort() {
        return http.getPort();
    }

    /**
     * Resets the plug-ins in reverse order and stops HTTP.
     */
    public synchronized void stop() {
        if( current != this ) {
            return;
        }
        RuntimeParts.stop();
        registry.setState( ServerPluginManagerState.RESET );
        try {
            if( http != null ) {
                http.stop();
            }
        } catch( Exception e ) {
            LOGGER.error( e );
        }
        for( int i = plugins.size() - 1; i >= 0; i-- ) {
            try {
                plugins.get( i ).reset();
            } catch( RuntimeException e ) {
                LOGGER.error( e );
            }
        }
        ConfigurationManager.close();
        current = null;
        LOGGER.status( "Server stopped" );
    }

    /**
     * Finds, orders and loads the plug-ins: registerExtension, registerHelp and init.
     * @throws Exception if a plug-in class cannot be created
     */
    private void load() throws Exception {
        registry.activate();
        // platform parts: the log-in of the user store and the web API (webapi.core)
        registry.register( AuthenticationStep.class, new BasicAuthenticationStep() );
        registry.register( PluginServlet.class, new WebAPIServlet() );
        registry.register( PluginServlet.class, new ConfigurationPage() );
        registry.register( PluginServlet.class, new HTMLViewerServlet() ); // the report viewer (reporting)
        // the remote GUI's script library starts with jQuery (org.webjars:jquery)
        registry.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 0, "remotegui.lib.js",
                new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", HttpHost.webjar( "jquery", "jquery.min.js" ) ) ) );
        Map<String, Class<?>> found = findPlugins();
        Map<String, PluginInfo> infos = new LinkedHashMap<>();
        Map<String, Class<?>> byId = new LinkedHashMap<>();
        for( Class<?> cls : found.values() ) {
            PluginInfo info = cls.getAnnotation( PluginInfo.class );
            if( info == null ) {
                LOGGER.error( "Plug-in class " + cls.getName() + " has no @PluginInfo, not loaded" );
            } else if( byId.putIfAbsent( info.id(), cls ) != null ) {
                LOGGER.error( "Plug-in id " + info.id() + " of " + cls.getName() + " is already taken by " + byId.get( info.id() ).getName() + ", not loaded" );
            } else {
                infos.put( info.id(), info );
            }
        }
        dropUnresolved( infos );
        List<String> order = new ArrayList<>();
        for( String id : infos.keySet() ) {
            visit( id, infos, order, new HashSet<>() );
        }
        for( String id : order ) {
            registry.addLoaded( infos.get( id ) );
        }
        for( String id : order ) {
            plugins.add( (ServerPlugin)byId.get( id ).getConstructor().newInstance() );
        }
        for( int i = 0; i < plugins.size(); i++ ) {
            LOGGER.info( "Register extensions of " + order.get( i ) );
            plugins.get( i ).registerExtension( registry );
        }
        HelpProviderContainer help = ( provider, pluginIds ) -> registry.register( HelpProviderImpl.class, provider );
        for( ServerPlugin plugin : plugins ) {
            plugin.registerHelp( help );
        }
        for( ServerPlugin plugin : plugins ) {
            plugin.init( registry );
        }
    }

    /**
     * @return the plug-in classes named in the services files of the class path, by class name
     * @throws IOException if a services file cannot be read
     */
    private static Map<String, Class<?>> findPlugins() throws IOException {
        ClassLoader loader = PluginHost.class.getClassLoader();
        Map<String, Class<?>> classes = new LinkedHashMap<>();
        Enumeration<URL> urls = loader.getResources( SERVICES );
        while( urls.hasMoreElements() ) {
            URL url = urls.nextElement();
            try( BufferedReader reader = new BufferedReader( new InputStreamReader( url.openStream(), StandardCharsets.UTF_8 ) ) ) {
                String line;
                while( (line = reader.readLine()) != null ) {
                    int comment = line.indexOf( '#' );
                    String name = (comment >= 0 ? line.substring( 0, comment ) : line).trim();
                    if( name.isEmpty() || classes.containsKey( name ) ) {
                        continue;
                    }
                    try {
                        classes.put( name, Class.forName( name, false, loader ) );
                    } catch( ClassNotFoundException | LinkageError e ) {
                        LOGGER.error( "Plug-in class " + name + " named in " + url + " cannot be loaded: " + e );
                    }
                }
            }
        }
        return classes;
    }

    /**
     * Removes the plug-ins whose required dependencies are neither a platform part nor a plug-in that stays.
     * @param infos the plug-ins by id
     */
    private static void dropUnresolved( Map<String, PluginInfo> infos ) {
        boolean changed = true;
        while( changed ) {
            changed = false;
            for( PluginInfo info : new ArrayList<>( infos.values() ) ) {
                for( String dep : ids( info.dependencies() ) ) {
                    if( !infos.containsKey( dep ) && !PluginRegistry.PLATFORM_PARTS.contains( dep ) ) {
                        LOGGER.error( "Plug-in " + info.id() + " needs " + dep + ", which is not there: not loaded" );
                        infos.remove( info.id() );
                        changed = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Adds the plug-in after its dependencies (required and optional ones that are there) to the order.
     */
    private static void visit( String id, Map<String, PluginInfo> infos, List<String> order, Set<String> path ) {
        if( order.contains( id ) ) {
            return;
        }
        if( !path.add( id ) ) {
            throw new IllegalStateException( "Plug-in dependencies form a cycle: " + path );
        }
        PluginInfo info = infos.get( id );
        List<String> deps = ids( info.dependencies() );
        deps.addAll( ids( info.optionalDependencies() ) );
        for( String dep : deps ) {
            if( infos.containsKey( dep ) ) {
                visit( dep, infos, order, path );
            }
        }
        path.remove( id );
        order.add( id );
    }

    /**
     * @param values annotation values, each may hold several ids separated by ; or ,
     * @return the ids
     */
    private static List<String> ids( String[] values ) {
        List<String> ids = new ArrayList<>();
        for( String value : values ) {
            for( String id : value.split( "[;,]" ) ) {
                if( !id.isBlank() ) {
                    ids.add( id.trim() );
                }
            }
        }
        return ids;
    }
}
