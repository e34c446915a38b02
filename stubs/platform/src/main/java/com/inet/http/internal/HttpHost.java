/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.http.internal;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletContextRequest;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.session.ManagedSession;
import org.eclipse.jetty.session.SessionManager;

import com.inet.http.PluginServlet;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.SessionStore;
import com.inet.http.utils.MimeTypes;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebSocketServlet;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.AngularModule;
import com.inet.remote.gui.IModule;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * HTTP on 127.0.0.1 with Jetty: the registered servlet filters on every request, then the host's step (client locale,
 * licence check of the module path, the AuthenticationSteps), then the PluginServlets by their path spec; the rest
 * (start page, module icons, AngularJS, combined files of the remote GUI) is served by the start page. The server's
 * WebSocketEventHandler answers at its path /websocket.
 */
public class HttpHost {

    private final Server server;

    private final ServerPluginManager registry;

    /**
     * @param registry the registry of the plug-ins
     * @param port the port, 0 for a free one
     */
    public HttpHost( ServerPluginManager registry, int port ) {
        this.registry = registry;
        server = new Server();
        ServerConnector connector = new ServerConnector( server );
        connector.setHost( "127.0.0.1" );
        connector.setPort( port );
        server.addConnector( connector );
        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        context.setContextPath( "/" );
        for( Filter filter : registry.get( Filter.class ) ) {
            context.addFilter( new FilterHolder( filter ), "/*", EnumSet.of( DispatcherType.REQUEST ) );
        }
        context.addFilter( new FilterHolder( new HostStep() ), "/*", EnumSet.of( DispatcherType.REQUEST ) );
        for( PluginServlet servlet : registry.get( PluginServlet.class ) ) {
            String spec = servlet.getPathSpec();
            context.addServlet( new ServletHolder( spec, new PluginServletAdapter( servlet ) ), spec.endsWith( "/*" ) ? spec : spec + "/*" );
        }
        JettyWebSocketServletContainerInitializer.configure( context, null );
        WebSocketEventHandler events = WebSocketEventHandler.getInstance();
        context.addServlet( new ServletHolder( new PluginServletAdapter( new WebSocketServlet( events, registry ) {
            @Override
            public String getPathSpec() {
                return events.getPath();
            }
        } ) ), events.getPath() );
        context.addServlet( new ServletHolder( new StartPage( registry ) ), "/" );
        server.setHandler( context );
    }

    /**
     * @throws Exception if the port cannot be opened
     */
    public void start() throws Exception {
        server.start();
    }

    /**
     * @throws Exception if stopping fails
     */
    public void stop() throws Exception {
        server.stop();
    }

    /**
     * Waits until the server stops.
     * @throws InterruptedException if interrupted
     */
    public void join() throws InterruptedException {
        server.join();
    }

    /**
     * @return the port the server listens on
     */
    public int getPort() {
        return ((ServerConnector)server.getConnectors()[0]).getLocalPort();
    }

    /**
     * @param path a path below the context
     * @return the module with the longest path that the path is equal to or below, or null
     */
    static AngularModule findModule( ServerPluginManager registry, String path ) {
        AngularModule found = null;
        for( IModule module : registry.get( IModule.class ) ) {
            if( module instanceof AngularModule ) {
                String modulePath = ((AngularModule)module).getPath();
                if( (path.equals( modulePath ) || path.startsWith( modulePath + "/" )) && (found == null || modulePath.length() > found.getPath().length()) ) {
                    found = (AngularModule)module;
                }
            }
        }
        return found;
    }

    /**
     * @param feature the licence feature a module needs, or null
     * @return whether the module may be used: the licence stand-in knows no licensed feature
     */
    static boolean isLicensed( String feature ) {
        return feature == null || feature.isEmpty();
    }

    /**
     * Sets the client locale and the request of the thread, refuses module paths without licence (403) and asks the
     * AuthenticationSteps.
     */
    private class HostStep implements Filter {

        @Override
        public void doFilter( ServletRequest req, ServletResponse resp, FilterChain chain ) throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest)req;
            HttpServletResponse response = (HttpServletResponse)resp;
            List<AuthenticationStep> steps = registry.get( AuthenticationStep.class );
            ClientLocale.setThreadLocale( request.getHeader( "Accept-Language" ) != null ? request.getLocale() : Locale.ENGLISH );
            SessionStore.setRequest( request );
            try {
                String path = request.getRequestURI().substring( request.getContextPath().length() );
                AngularModule module = findModule( registry, path );
                if( module != null && !isLicensed( module.getFeatureLicenseKey() ) ) {
                    response.sendError( HttpServletResponse.SC_FORBIDDEN, "not licensed" );
                    return;
                }
                bindSession( request );
                for( AuthenticationStep step : steps ) {
                    if( !step.authenticate( request, response, module ) ) {
                        return;
                    }
                }
                chain.doFilter( request, response );
            } finally {
                for( AuthenticationStep step : steps ) {
                    step.finished( request );
                }
                SessionStore.setRequest( null );
                ClientLocale.setThreadLocale( null );
            }
        }
    }

    /**
     * Binds the request to the valid session that its JSESSIONID cookie names, where a filter handed in another cookie
     * than Jetty chose the session from.
     */
    private static void bindSession( HttpServletRequest request ) {
        ServletContextRequest contextRequest = ServletContextRequest.getServletContextRequest( request );
        if( contextRequest == null || request.getCookies() == null ) {
            return;
        }
        SessionManager manager = contextRequest.getSessionManager();
        for( Cookie cookie : request.getCookies() ) {
            if( !"JSESSIONID".equals( cookie.getName() ) ) {
                continue;
            }
            ManagedSession current = contextRequest.getManagedSession();
            String id = manager.getSessionIdManager().getId( cookie.getValue() );
            if( current == null || !current.getId().equals( id ) ) {
                try {
                    ManagedSession session = manager.getManagedSession( id );
                    if( session != null && session.isValid() ) {
                        if( current != null ) {
                            manager.complete( current );
                        }
                        contextRequest.setManagedSession( session );
                    }
                } catch( Exception e ) {
                    // no such session: the request keeps the one Jetty chose
                }
            }
        }
    }

    /**
     * A PluginServlet as a servlet of the container.
     */
    private static class PluginServletAdapter extends HttpServlet {

        private static final long serialVersionUID = 1L;

        private final transient PluginServlet servlet;

        PluginServletAdapter( PluginServlet servlet ) {
            this.servlet = servlet;
        }

        @Override
        public void init( ServletConfig config ) throws ServletException {
            super.init( config );
            servlet.init( config );
        }

        @Override
        protected void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
            servlet.service( req, resp );
        }

        @Override
        public void destroy() {
            servlet.destroy();
        }
    }

    /**
     * Where to find a file of a web jar (org.webjars:&lt;name&gt;, e.g. angularjs).
     * @param name the name of the web jar
     * @param file the file below the webjar
     * @return its URL or null
     * @throws IOException if the jar's properties cannot be read
     */
    public static URL webjar( String name, String file ) throws IOException {
        Properties pom = new Properties();
        try( InputStream in = HttpHost.class.getResourceAsStream( "/META-INF/maven/org.webjars/" + name + "/pom.properties" ) ) {
            if( in == null ) {
                return null;
            }
            pom.load( in );
        }
        return HttpHost.class.getResource( "/META-INF/resources/webjars/" + name + "/" + pom.getProperty( "version" ) + "/" + file );
    }

    /**
     * Serves a class path resource.
     */
    static void serveResource( HttpServletResponse response, URL url ) throws IOException {
        if( url == null ) {
            response.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        try( InputStream in = url.openStream() ) {
            response.setContentType( MimeTypes.getMimeType( url.getPath() ) );
            response.setHeader( "Cache-Control", "max-age=3600" );
            in.transferTo( response.getOutputStream() );
        }
    }
}
