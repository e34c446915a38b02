/*
 * Writes a configuration holding a GA4 tracking id and an admin password before the host starts.
 * The test then checks the combined remote GUI script and the theme, and sees the configured id on
 * the configuration page. Next it clears the id with a form post and expects the script to carry
 * an empty id. The send helper authenticates every request as admin with basic auth and posts a
 * form only when one is given; get also requires status 200.
 */
package com.inet.application.googleanalytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.plugin.internal.PluginHost;

class GoogleAnalyticsServerPluginTest
{

    @TempDir
    Path data;

    @Test
    void remoteGuiLibCarriesTheConfiguredTracker() throws Exception
    {
        // The file is created before start because the test relies on the host loading the id and
        // the password from this path under the data directory.
        Path file = Files.createDirectories( data.resolve( "configuration/System" ) ).resolve( "Default.properties" );
        Properties configuration = new Properties();
        configuration.setProperty( "googleanalytics.gtagId", "G-TEST123" );
        // This password must match the one that send encodes in its Authorization header for the
        // admin requests below.
        configuration.setProperty( "admin.password", "secret" );
        try( OutputStream out = Files.newOutputStream( file ) )
        {
            configuration.store( out, null );
        }
        PluginHost host = PluginHost.start( data, 0, new Properties() );
        try
        {
            String lib = get( host, "/remotegui.lib.js" );
            // jQuery must appear before the cookie bar function, because that function is defined
            // through $.
            assertTrue( lib.indexOf( "jQuery" ) < lib.indexOf( "$.cookieBar = function" ), lib );
            // The runtime data is embedded as JSON, so the id appears as a quoted key and value
            // pair.
            assertTrue( lib.contains( "\"gtagId\":\"G-TEST123\"" ), lib );
            assertTrue( lib.contains( "googletagmanager.com/gtag/js" ) && lib.contains( "\"googleanalytics.cookiebar.accept\":\"Accept\"" ), lib );
            assertTrue( get( host, "/defaulttheme.css" ).contains( "#cookie-bar" ) );

            // the configuration page offers the keys of the structure provider; without an id no tracker is configured
            String page = send( host, "/configuration", null ).body();
            assertTrue( page.contains( "Google Analytics tracking ID" ) && page.contains( "value=\"G-TEST123\"" ), page );
            // Posting an empty id is answered with a redirect, status 302, and the script is then
            // read again.
            assertEquals( 302, send( host, "/configuration", "googleanalytics.gtagId=" ).statusCode() );
            // The runtime data is read for each request, so the cleared id shows without
            // restarting the host.
            assertTrue( get( host, "/remotegui.lib.js" ).contains( "\"gtagId\":\"\"" ) );
        }
        finally
        {
            host.stop();
        }
    }

    /**
     * A null form sends a GET; otherwise the string is sent as a URL-encoded POST body.
     */
    private static HttpResponse<String> send( PluginHost host, String path, String form ) throws Exception
    {
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + host.getPort() + path ) )
                .header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( "admin:secret".getBytes( StandardCharsets.UTF_8 ) ) );
        if( form != null )
        {
            request.header( "Content-Type", "application/x-www-form-urlencoded" ).POST( HttpRequest.BodyPublishers.ofString( form ) );
        }
        return HttpClient.newHttpClient().send( request.build(), HttpResponse.BodyHandlers.ofString() );
    }

    private static String get( PluginHost host, String path ) throws Exception
    {
        HttpResponse<String> response = send( host, path, null );
        // The path and the status form the failure message, so a wrong status names the URL that
        // caused it.
        assertTrue( response.statusCode() == 200, path + ": " + response.statusCode() );
        return response.body();
    }
}
