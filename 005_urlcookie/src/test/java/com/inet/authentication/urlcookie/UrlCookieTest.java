/*
 * Tests the URL cookie filter end to end through an echo servlet that is registered as a test
 * plugin. Each get request sends a Cookie header with a=1 and session=old. The echo writes the
 * cookies from getCookies, then the Cookie header after a bar. A query without urlcookie leaves
 * both unchanged. A urlcookie value replaces session, appends b and drops a pair with an empty
 * name. In the session steps, an id handed only in the URL finds the session opened before, and an
 * unknown id finds none.
 */
package com.inet.authentication.urlcookie;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.http.PluginServlet;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.internal.PluginHost;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

public class UrlCookieTest {

    /** Answers with the cookies the request carries; listed in the test's META-INF/services. */
    @PluginInfo( id = "test.cookieecho", version = "1" )
    public static class EchoPlugin implements ServerPlugin, PluginServlet {

        @Override
        public String getPathSpec() {
            return "/echo";
        }

        @Override
        public void service( HttpServletRequest request, HttpServletResponse response ) throws IOException {
            StringBuilder sb = new StringBuilder();
            // getCookies can return null when the request carries no cookies, so an empty array is
            // looped over instead.
            for( Cookie cookie : request.getCookies() == null ? new Cookie[0] : request.getCookies() ) {
                sb.append( cookie.getName() ).append( '=' ).append( cookie.getValue() ).append( ' ' );
            }
            if( request.getParameter( "session" ) != null ) {
                // With session=new a session is created; any other value only looks one up, which
                // gives null when no known session is named.
                HttpSession session = request.getSession( "new".equals( request.getParameter( "session" ) ) );
                // In session mode the cookie list is replaced by the session id or by none, so the
                // expected strings compare only that part before the bar.
                sb = new StringBuilder( session == null ? "none" : session.getId() );
            }
            // The Cookie header is printed as the request reports it, which shows whether the
            // filter also rewrote the header.
            response.getOutputStream().write( (sb + "| " + request.getHeader( "Cookie" )).getBytes( StandardCharsets.UTF_8 ) );
        }

        @Override
        public void registerExtension( ServerPluginManager spm ) {
            spm.register( PluginServlet.class, this );
        }

        @Override
        public void init( ServerPluginManager spm ) {
        }

        @Override
        public void reset() {
        }

        @Override
        public void restart() {
        }
    }

    private static String get( String url ) throws Exception {
        // Every helper request carries these two cookies, so the tests can see which of them the
        // URL overrides.
        HttpRequest request = HttpRequest.newBuilder( URI.create( url ) ).header( "Cookie", "a=1; session=old" ).build();
        return HttpClient.newHttpClient().send( request, HttpResponse.BodyHandlers.ofString() ).body();
    }

    @Test
    public void cookieOfTheUrlIsCarriedAsCookie( @TempDir Path data ) throws Exception {
        PluginHost host = PluginHost.start( data, 0, new Properties() );
        try {
            String echo = "http://127.0.0.1:" + host.getPort() + "/echo";
            // Without the parameter, both the cookies and the header show a=1 and session=old
            // unchanged.
            assertEquals( "a=1 session=old | a=1; session=old", get( echo ) );
            // The parameter decodes to session=abc; b=2; =bad. session keeps its place but takes
            // abc, b is appended, and the empty-named pair is left out; x=y is ignored.
            assertEquals( "a=1 session=abc b=2 | a=1; session=abc; b=2", get( echo + "?x=y&urlcookie=session%3Dabc%3B%20b%3D2%3B%20%3Dbad" ) );
            // This request sends no cookies and asks for a new session, whose id arrives in
            // Set-Cookie.
            HttpResponse<String> opened = HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create( echo + "?session=new" ) ).build(), HttpResponse.BodyHandlers.ofString() );
            // Takes the first Set-Cookie value, cuts off the attributes after the first ';' and
            // strips the JSESSIONID= prefix, leaving only the id.
            String cookie = opened.headers().firstValue( "Set-Cookie" ).orElseThrow().split( ";" )[0].substring( "JSESSIONID=".length() );
            // The id handed only in the URL must find the session opened above, so the echo shows
            // the same id, and the header gains JSESSIONID after the two cookies that were sent.
            assertEquals( opened.body().split( "\\|" )[0] + "| a=1; session=old; JSESSIONID=" + cookie, get( echo + "?session=find&urlcookie=JSESSIONID%3D" + cookie ) );
            // An id that names no session gives none.
            assertEquals( "none| a=1; session=old; JSESSIONID=unknown", get( echo + "?session=find&urlcookie=JSESSIONID%3Dunknown" ) );
        } finally {
            host.stop();
        }
    }
}
