/*
 * Runs the HTTP job, the HTTP result action and the HTTP webhook trigger inside a plugin host
 * started on a temporary data folder, with a local HttpServer standing in as the remote side.
 * record appends every request that server gets to the shared calls list as one line. It answers
 * with a status chosen by path prefix and the body "answer <path>". Tests build tasks as JSON and
 * send them through call to the task planner API, either importing them with task and firing the
 * webhook, or running them at once with execute. They then poll calls with await until the
 * expected requests have arrived. All tests share calls and none clears it, so each test uses its
 * own path prefix.
 */
package com.inet.taskplanner.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.lib.util.Encryption;
import com.inet.plugin.internal.PluginHost;
import com.inet.taskplanner.PlannerHost;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The HTTP job, action and webhook trigger in Task Planner tasks of the running host, against a local HTTP endpoint
 * that records each request as "METHOD path Authorization X-Test body".
 */
class HttpExtensionTest {

    /**
     * Shared by all tests: the plugin host uses it as its data directory, and the HTTPS test
     * writes its generated keystore into it.
     */
    @TempDir
    static Path data;

    static PluginHost host;

    /**
     * Plain HTTP endpoint on a port picked by the system; url builds addresses from the port it
     * actually got.
     */
    static HttpServer endpoint;

    /**
     * Guarded by its own monitor, because record runs on the server's threads while await reads
     * the list from the test thread.
     */
    static final List<String> calls = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, so url must read it back through getAddress
        // rather than assume one.
        endpoint = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        endpoint.createContext( "/", HttpExtensionTest::record );
        endpoint.start();
        host = PluginHost.start( data, 0, new Properties() );
        // Sets the admin password to secret, which call relies on when it sends admin:secret.
        ConfigurationManager.getInstance().getCurrent().put( new ConfigKey( "admin.password", null, String.class ), "secret" );
    }

    /**
     * Builds the line "METHOD path Authorization X-Test body", where a missing header shows as
     * null, e.g. "PUT /sink null null answer /data/a-b".
     */
    static void record( HttpExchange ex ) throws IOException {
        String path = ex.getRequestURI().getPath();
        synchronized( calls ) {
            calls.add( ex.getRequestMethod() + " " + path + " " + ex.getRequestHeaders().getFirst( "Authorization" ) + " "
                            + ex.getRequestHeaders().getFirst( "X-Test" ) + " " + new String( ex.getRequestBody().readAllBytes(), UTF_8 ) );
        }
        // /missing... gives 404, /empty... gives 204 and anything else 200; the status condition
        // test depends on these answers.
        int status = path.startsWith( "/missing" ) ? 404 : path.startsWith( "/empty" ) ? 204 : 200;
        byte[] answer = ( "answer " + path ).getBytes( UTF_8 );
        ex.getResponseHeaders().set( "Content-Type", "text/plain; charset=utf-8" );
        // A length of -1 tells HttpServer that no body follows, as a 204 answer must have none;
        // other answers send their exact byte length.
        ex.sendResponseHeaders( status, status == 204 ? -1 : answer.length );
        ex.getResponseBody().write( status == 204 ? new byte[0] : answer );
        ex.close();
    }

    @AfterAll
    static void stop() {
        host.stop();
        endpoint.stop( 0 );
    }

    static String url( String path ) {
        return "http://127.0.0.1:" + endpoint.getAddress().getPort() + path;
    }

    /** @return the status and the body of the answer */
    static String call( String method, String path, String body, boolean admin ) throws Exception {
        // With admin the request carries admin:secret, matching the password set in start; without
        // it the request is anonymous, which the webhook access tests need. The answer reads like
        // "200 <body>".
        return PlannerHost.send( method, "api/taskplanner/" + path, body, admin ? "admin:secret" : null );
    }

    /** @return the id of the task imported from the JSON of its triggers, jobs and actions */
    static String task( String parts ) throws Exception {
        // Imports an active task named t; parts supplies its triggers, jobs and resultactions
        // members.
        String answer = call( "POST", "import", "{\"name\":\"t\",\"active\":true," + parts + "}", true );
        assertTrue( answer.startsWith( "200 " ), answer );
        // The greedy regex keeps the last quoted string of the answer, e.g. an answer ending in
        // :"abc"} gives abc.
        return answer.replaceAll( ".*\"([^\"]+)\".*", "$1" );
    }

    /** @return the requests to paths that start with the prefix, once there are n of them (10 seconds at most) */
    static List<String> await( String prefix, int n ) throws InterruptedException {
        List<String> found = new ArrayList<>();
        // At most 100 polls of 100 ms, so about 10 seconds. If fewer than n requests arrive, it
        // returns what it found, so the caller's assertion shows what is missing.
        for( int i = 0; i < 100 && found.size() < n; i++ ) {
            Thread.sleep( 100 );
            synchronized( calls ) {
                // Field 1 of the space split is the path, since record starts each line with the
                // method. The list is rebuilt on every poll, so the result is a snapshot.
                found = calls.stream().filter( c -> c.split( " " )[1].startsWith( prefix ) ).toList();
            }
        }
        return found;
    }

    @Test
    void webhookRunsJobAndAction() throws Exception {
        // The job gets the password encoded here but plain in the HTTPS test, yet both tests
        // expect the same Authorization value.
        String password = Encryption.encodePassword( "pw" );
        // the body choice as the job's form offers it: the one property of its example that is "none"
        String bodyChoice = call( "GET", "definitions/jobs/job.http", null, true ).replaceAll( "(?s).*?\"([^\"]+)\":\"none\".*", "$1" );
        // A PUBLIC webhook trigger starts a POST job whose URL takes the first two webhook
        // parameters and whose body is all of them, plus an X-Test header. The PUT action then
        // forwards the job's answer to /sink.
        String id = task( "\"triggers\":[{\"id\":\"trigger.http\",\"properties\":{\"trigger.http.auth\":\"PUBLIC\"}}],"
                        + "\"jobs\":[{\"id\":\"job.http\",\"properties\":{\"url\":\"" + url( "/data/{http.parameter1}-{http.parameter2}" )
                        + "\",\"method\":\"POST\",\"" + bodyChoice + "\":\"body\",\"body\":\"{http.parameters}\",\"username\":\"u\",\"password\":\"" + password
                        + "\",\"headers\":\"[[\\\"X-Test\\\",\\\"1\\\"]]\"}}],"
                        + "\"resultactions\":[{\"id\":\"result.http\",\"properties\":{\"url\":\"" + url( "/sink" ) + "\",\"method\":\"PUT\"}}]" );

        // An anonymous trigger call with the values a and b gives the path /data/a-b and the body
        // "a b". The sink then receives the job's answer "answer /data/a-b".
        assertEquals( "200 " + id, call( "GET", id + "/trigger/http?parameter=a&parameter=b", null, false ) );
        assertEquals( List.of( "POST /data/a-b Basic dTpwdw== 1 a b" ), await( "/data", 1 ) );
        assertEquals( List.of( "PUT /sink null null answer /data/a-b" ), await( "/sink", 1 ) );
        // a value that holds an encoded percent and plus sign reaches the job as sent
        assertEquals( "200 " + id, call( "GET", id + "/trigger/http?parameter=e&parameter=f&parameter=100%25+a%2Bb", null, false ) );
        // Query decoding turns %25 into %, + into a space and %2B into +, so the third value is
        // "100% a+b", and the body joins all three values with spaces.
        assertEquals( List.of( "POST /data/e-f Basic dTpwdw== 1 e f 100% a+b" ), await( "/data/e", 1 ) );

        // Once the task is deactivated, its webhook answers 404.
        assertTrue( call( "GET", "task/" + id + "/deactivate", null, true ).startsWith( "200" ) );
        assertTrue( call( "GET", id + "/trigger/http", null, false ).startsWith( "404" ) );
    }

    @Test
    void trustAllReachesSelfSignedHttpsWithPlainPassword() throws Exception {
        Path keystore = data.resolve( "https.p12" );
        // keytool from the running JDK creates a self-signed RSA key for CN=localhost, valid for 2
        // days, in a keystore with password secret. Exit code 0 means it succeeded.
        assertEquals( 0, new ProcessBuilder( Path.of( System.getProperty( "java.home" ), "bin", "keytool" ).toString(), "-genkeypair", "-alias", "https", "-keyalg", "RSA",
                        "-keystore", keystore.toString(), "-storepass", "secret", "-dname", "CN=localhost", "-validity", "2" ).inheritIO().start().waitFor() );
        KeyManagerFactory keys = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
        keys.init( KeyStore.getInstance( keystore.toFile(), "secret".toCharArray() ), "secret".toCharArray() );
        SSLContext ssl = SSLContext.getInstance( "TLS" );
        // No trust managers or random source are given, so the defaults apply; a server only needs
        // its key side.
        ssl.init( keys.getKeyManagers(), null, null );
        HttpsServer https = HttpsServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        https.setHttpsConfigurator( new HttpsConfigurator( ssl ) );
        https.createContext( "/", HttpExtensionTest::record );
        https.start();
        try {
            String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/secure";
            // The job sets no method or body, so the request is expected as GET with an empty
            // body, hence the trailing space in the expected line.
            call( "POST", "execute", "{\"name\":\"t\",\"jobs\":[{\"id\":\"job.http\",\"properties\":{\"url\":\"" + url + "\",\"trustall\":\"true\",\"username\":\"u\",\"password\":\"pw\"}}]}", true );
            assertEquals( List.of( "GET /secure Basic dTpwdw== null " ), await( "/secure", 1 ) );
        } finally {
            https.stop( 0 );
        }
    }

    @Test
    void webhookAccessModes() throws Exception {
        // Each non-public mode must refuse an anonymous GET with 403 and accept the admin's POST,
        // which runs the job once; three modes give three requests to /hook.
        for( String mode : new String[] { "PRIVATE", "TASKPLANNER", "AUTHENTICATED" } ) {
            String id = task( "\"triggers\":[{\"id\":\"trigger.http\",\"properties\":{\"trigger.http.auth\":\"" + mode + "\"}}],"
                            + "\"jobs\":[{\"id\":\"job.http\",\"properties\":{\"url\":\"" + url( "/hook" ) + "\"}}]" );
            assertTrue( call( "GET", id + "/trigger/http", null, false ).startsWith( "403" ), mode );
            assertEquals( "200 " + id, call( "POST", id + "/trigger/http", null, true ), mode );
        }
        assertEquals( 3, await( "/hook", 3 ).size() );
    }

    @Test
    void actionRequestsPerFileMultipartAndBody() throws Exception {
        // Two jobs fetch /f1.txt and /f2.txt. The first action posts each file separately with
        // [filename] in its URL. The POST+ action sends all files in one multipart request that
        // also has a json part. The third action sends DELETE with the fixed body txt.
        String answer = call( "POST", "execute", "{\"name\":\"t\",\"jobs\":["
                        + "{\"id\":\"job.http\",\"properties\":{\"url\":\"" + url( "/f1.txt" ) + "\"}},"
                        + "{\"id\":\"job.http\",\"properties\":{\"url\":\"" + url( "/f2.txt" ) + "\"}}],\"resultactions\":["
                        + "{\"id\":\"result.http\",\"properties\":{\"url\":\"" + url( "/each/[filename]" ) + "\",\"method\":\"POST\"}},"
                        + "{\"id\":\"result.http\",\"properties\":{\"url\":\"" + url( "/multi" ) + "\",\"method\":\"POST+\",\"postbody.multi\":\"json\",\"body\":\"{}\"}},"
                        + "{\"id\":\"result.http\",\"properties\":{\"url\":\"" + url( "/text" ) + "\",\"method\":\"DELETE\",\"postbody\":\"body\",\"body\":\"txt\"}}]}", true );
        assertTrue( answer.startsWith( "200" ), answer );

        // [filename] becomes the file name without its extension, f1 and f2, and each request
        // carries that file's content.
        assertEquals( List.of( "POST /each/f1 null null answer /f1.txt", "POST /each/f2 null null answer /f2.txt" ), await( "/each", 2 ) );
        String multipart = await( "/multi", 1 ).get( 0 );
        // The multipart body names each file part file[] with its own file name and also carries
        // the json field.
        assertTrue( multipart.contains( "name=\"file[]\"; filename=\"f1.txt\"" ) && multipart.contains( "answer /f2.txt" )
                        && multipart.contains( "name=\"json\"" ), multipart );
        assertEquals( List.of( "DELETE /text null null txt" ), await( "/text", 1 ) );
    }

    @Test
    void jobStatusConditionDecidesActions() throws Exception {
        // /empty answers 204, which 200-299,!204 excludes, while /missing answers 404, which
        // matches its condition.
        call( "POST", "execute", "{\"name\":\"t\",\"jobs\":["
                        + "{\"id\":\"job.http\",\"properties\":{\"url\":\"" + url( "/empty" ) + "\"},\"conditionproperties\":{\"job.http.status\":\"200-299,!204\"}},"
                        + "{\"id\":\"job.http\",\"properties\":{\"url\":\"" + url( "/missing" ) + "\"},\"conditionproperties\":{\"job.http.status\":\"404\"}}],"
                        + "\"resultactions\":[{\"id\":\"result.http\",\"properties\":{\"url\":\"" + url( "/cond" ) + "\",\"method\":\"POST\"},"
                        + "\"executionqualification\":\"AT_LEAST_ONE_CONDITION_IS_FULFILLED\"},"
                        + "{\"id\":\"result.http\",\"properties\":{\"url\":\"" + url( "/done" ) + "\",\"method\":\"POST\"}}]}", true );

        // The /done action has no qualification and gets two requests, so it runs for both jobs
        // whatever their conditions.
        assertEquals( 2, await( "/done", 2 ).size() );
        // Only the job whose condition held reaches /cond, carrying its 404 answer body.
        assertEquals( List.of( "POST /cond null null answer /missing" ), await( "/cond", 1 ) );
    }
}
