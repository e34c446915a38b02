package com.inet.taskplanner;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.http.PluginServlet;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.internal.PluginHost;
import com.inet.usersandgroups.api.user.FileUserManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The host with the Task Planner loaded (administrator "admin", password "secret"), and requests to the
 * TaskPlannerServlet the plug-in registered, made in-process as a logged-in user: the module path itself answers 403
 * (no licence), so the page and its service methods are reached behind that check.
 */
class TaskPlannerPage implements AutoCloseable {

    /** What the tests of the page share: the page started before each test on a data folder, with a folder for results, closed after it. */
    abstract static class Tests {

        @TempDir
        Path data;

        @TempDir
        Path out;

        TaskPlannerPage tp;

        @BeforeEach
        void start() throws Exception {
            tp = new TaskPlannerPage( data, out );
        }

        @AfterEach
        void stop() {
            tp.close();
        }
    }

    /** An answer of the servlet: status, content type and body (the message of an error). */
    record Answer( int status, String type, byte[] body ) {
        @Override
        public String toString() {
            return status + " " + new String( body, StandardCharsets.UTF_8 );
        }
    }

    final PluginHost host;

    final GUID admin;

    private final Path out;

    TaskPlannerPage( Path data, Path out ) throws Exception {
        this.out = out;
        host = PluginHost.start( data, 0, new Properties() );
        ConfigurationManager.getInstance().getCurrent().put( new ConfigKey( "admin.password", null, String.class ), "secret" );
        admin = FileUserManager.get().login( "admin", "secret" );
    }

    /** @return the SaveTaskRequest of a task whose job (test.results of ResultsJobPlugin) a save-file action follows that writes its files to out/&lt;name&gt; */
    String task( String id, String name, String group, String job ) throws Exception {
        Files.createDirectories( out.resolve( name ) );
        return "{\"task\":{" + (id == null ? "" : "\"id\":\"" + id + "\",") + "\"name\":\"" + name + "\",\"description\":\"\",\"group\":\"" + group + "\",\"active\":false,\"trigger\":[],\"jobs\":["
                        + job + "],\"results\":[{\"id\":\"result.savefile\",\"properties\":{\"destination\":\"" + out.resolve( name ).toString().replace( '\\', '/' )
                        + "\",\"filenameformat\":\"[filename]\"}}]}}";
    }

    /** @return the id of the new task of this name, saved as the administrator */
    String save( String name ) throws Exception {
        return save( name, "{\"id\":\"test.results\",\"properties\":{\"files\":\"run.txt=" + name + "\"}}" );
    }

    /** @return the id of the new task of this name and job, saved as the administrator */
    String save( String name, String job ) throws Exception {
        String answer = call( "taskplanner.savetask", task( null, name, "", job ) );
        assertTrue( answer.matches( "200 \\{\"id\":\"\\w+\"}" ), answer );
        return answer.substring( 11, answer.length() - 2 );
    }

    @Override
    public void close() {
        host.stop();
    }

    /** @return the answer of the service method to the JSON, called as the administrator, e.g. "200 {...}" */
    String call( String method, String json ) throws Exception {
        return request( admin, "POST", method, json ).toString();
    }

    /**
     * @param path the path below the module path with its query, null for the page
     */
    Answer request( GUID user, String method, String path, String body ) throws Exception {
        String[] pathAndQuery = path == null ? new String[] { null } : path.split( "\\?", 2 );
        Map<String, String[]> params = new HashMap<>();
        for( String param : pathAndQuery.length > 1 ? pathAndQuery[1].split( "&" ) : new String[0] ) {
            String[] pair = param.split( "=", 2 );
            params.put( pair[0], new String[] { URLDecoder.decode( pair.length > 1 ? pair[1] : "", StandardCharsets.UTF_8 ) } );
        }
        ByteArrayInputStream in = new ByteArrayInputStream( body == null ? new byte[0] : body.getBytes( StandardCharsets.UTF_8 ) );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Object[] status = { 200, null, null }; // status, content type, error message
        HttpServletRequest request = proxy( HttpServletRequest.class, Map.of( "getMethod", a -> method, "getPathInfo", a -> pathAndQuery[0] == null ? null : "/" + pathAndQuery[0],
                        "getContextPath", a -> "", "getParameterMap", a -> params, "getParameter", a -> params.containsKey( a[0] ) ? params.get( a[0] )[0] : null,
                        "getInputStream", a -> new ServletInputStream() {
                            public int read() {
                                return in.read();
                            }

                            public boolean isFinished() {
                                return in.available() == 0;
                            }

                            public boolean isReady() {
                                return true;
                            }

                            public void setReadListener( ReadListener listener ) {
                            }
                        } ) );
        HttpServletResponse response = proxy( HttpServletResponse.class, Map.of( "setContentType", a -> status[1] = a[0], "sendError", a -> {
            status[0] = a[0];
            return status[2] = a.length > 1 ? a[1] : "";
        }, "getOutputStream", a -> new ServletOutputStream() {
            public void write( int b ) {
                out.write( b );
            }

            public boolean isReady() {
                return true;
            }

            public void setWriteListener( WriteListener listener ) {
            }
        } ) );
        PluginServlet servlet = ServerPluginManager.getInstance().get( PluginServlet.class ).stream().filter( TaskPlannerServlet.class::isInstance ).findFirst().get();
        try( UserAccountScope scope = UserAccountScope.create( user ) ) {
            servlet.service( request, response );
        }
        byte[] answer = status[2] != null ? ((String)status[2]).getBytes( StandardCharsets.UTF_8 ) : out.toByteArray();
        return new Answer( (Integer)status[0], (String)status[1], answer );
    }

    /** @return an object of the interface that answers the named methods and else null, false or 0 */
    private static <T> T proxy( Class<T> type, Map<String, Function<Object[], Object>> answers ) {
        return type.cast( Proxy.newProxyInstance( type.getClassLoader(), new Class<?>[] { type }, ( p, m, a ) -> {
            Function<Object[], Object> answer = answers.get( m.getName() );
            Class<?> result = m.getReturnType();
            return answer != null ? answer.apply( a ) : result == boolean.class ? Boolean.FALSE : result == int.class ? (Object)0 : result == long.class ? (Object)0L : null;
        } ) );
    }
}
