package com.inet.taskplanner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.plugin.internal.PluginHost;

class TaskPlannerWebApiTest {

    @TempDir
    Path data;

    PluginHost host;

    void start() throws Exception {
        host = PluginHost.start( data, 0, new Properties() );
        ConfigurationManager.getInstance().getCurrent().put( new ConfigKey( "admin.password", null, String.class ), "secret" );
    }

    String call( String method, String path, String body ) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + host.getPort() + "/api/taskplanner/" + path ) )
                        .method( method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString( body ) )
                        .header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( "admin:secret".getBytes( StandardCharsets.UTF_8 ) ) );
        HttpResponse<String> response = HttpClient.newHttpClient().send( request.build(), HttpResponse.BodyHandlers.ofString() );
        return response.statusCode() + " " + response.body();
    }

    @Test
    void smoke() throws Exception {
        start();
        try {
            Thread.sleep( 1000 );
            for( String p : new String[] { "definitions", "definitions/triggers", "definitions/jobs", "definitions/series", "definitions/actions", "definitions/triggers/trigger.time", "definitions/actions/result.savefile", "list", "list/all", "export", "export/all" } ) {
                System.out.println( "### " + p + " -> " + call( "GET", p, null ) );
            }
        } finally {
            host.stop();
        }
    }
}
