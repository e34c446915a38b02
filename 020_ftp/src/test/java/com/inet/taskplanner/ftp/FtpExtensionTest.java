/*
 * Starts an FTP server with plain/explicit and implicit TLS listeners, an SFTP server and a plugin
 * host once for all tests. Each test then imports tasks over the host's web API as admin, executes
 * them and polls until the run ends. It reads the run history for errors and compares the files
 * that arrived on disk below the shared temporary folder. The helpers build job and action JSON,
 * wait for a run and list folder contents, and the tests share the servers and any files earlier
 * tests leave behind.
 */
package com.inet.taskplanner.ftp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.lib.util.Encryption;
import com.inet.permissions.Permission;
import com.inet.plugin.internal.PluginHost;
import com.inet.taskplanner.PlannerHost;
import com.inet.usersandgroups.api.user.FileUserManager;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

/**
 * The FTP upload action and download job in Task Planner tasks of the running host, driven over its web API, against
 * an Apache FtpServer (FTP and FTPES on one port, implicit FTPS on another) and an Apache MINA SFTP server on
 * 127.0.0.1. The FTP user "user" has the home ftp/ and "anonymous" anon/; the SFTP root is sftp/, where "user" logs
 * in with the password "pw" or with a private key whose passphrase is "phrase".
 */
class FtpExtensionTest {

    /**
     * Static so that one folder outlives each test and holds the server homes, the host data and
     * the downloads.
     */
    @TempDir
    static Path dir;

    static PluginHost host;

    static FtpServer ftp;

    static SshServer sftp;

    /**
     * Both stay 0 until start reads the ports the listeners actually bound.
     */
    static int ftpPort, ftpsPort;

    static String privateKey;

    @BeforeAll
    static void start() throws Exception {
        // The server roots and the host data folder must exist before the servers and host start;
        // the tests' download folders are not created here.
        for( String folder : new String[] { "ftp/in/sub", "anon", "sftp/in", "saved", "data" } ) {
            Files.createDirectories( dir.resolve( folder ) );
        }
        Files.writeString( dir.resolve( "ftp/in/a.txt" ), "A" );
        Files.writeString( dir.resolve( "ftp/in/b.txt" ), "B" );
        Files.writeString( dir.resolve( "sftp/in/c.txt" ), "C" );

        Path keystore = dir.resolve( "ks.jks" );
        assertEquals( 0, new ProcessBuilder( Path.of( System.getProperty( "java.home" ), "bin", "keytool" ).toString(), "-genkeypair", "-alias", "ftp", "-keyalg", "RSA",
                        "-keystore", keystore.toString(), "-storepass", "secret", "-keypass", "secret", "-dname", "CN=127.0.0.1", "-validity", "2" ).inheritIO().start().waitFor() );
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile( keystore.toFile() );
        ssl.setKeystorePassword( "secret" );
        FtpServerFactory factory = new FtpServerFactory();
        // Two listeners share one address: 'default', without implicit TLS, serves plain FTP and
        // FTPES, and 'implicit' serves FTPS.
        for( boolean implicit : new boolean[] { false, true } ) {
            ListenerFactory listener = new ListenerFactory();
            listener.setServerAddress( "127.0.0.1" );
            // Port 0 picks a free port; the bound numbers are read after ftp.start.
            listener.setPort( 0 );
            listener.setSslConfiguration( ssl.createSslConfiguration() );
            listener.setImplicitSsl( implicit );
            factory.addListener( implicit ? "implicit" : "default", listener.createListener() );
        }
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        // anonymous has no password. Both users get write permission so the upload actions can
        // store files in their homes.
        for( String[] user : new String[][] { { "user", "pw", "ftp" }, { "anonymous", null, "anon" } } ) {
            BaseUser account = new BaseUser();
            account.setName( user[0] );
            account.setPassword( user[1] );
            account.setHomeDirectory( dir.resolve( user[2] ).toString() );
            account.setAuthorities( List.of( new WritePermission() ) );
            users.save( account );
        }
        factory.setUserManager( users );
        ftp = factory.createServer();
        ftp.start();
        ftpPort = factory.getListener( "default" ).getPort();
        ftpsPort = factory.getListener( "implicit" ).getPort();

        // Creates a 2048-bit RSA pair. The private key text is encrypted with the passphrase
        // 'phrase', which the tests pass as the password of the key login.
        KeyPair key = KeyPair.genKeyPair( new JSch(), KeyPair.RSA, 2048 );
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        key.writePrivateKey( text, "phrase".getBytes( UTF_8 ) );
        privateKey = text.toString( UTF_8 );
        // The public half goes to authorized_keys, the file the SFTP public key authenticator
        // reads.
        key.writePublicKey( dir.resolve( "authorized_keys" ).toString(), "test" );
        sftp = SshServer.setUpDefaultServer();
        sftp.setHost( "127.0.0.1" );
        sftp.setPort( 0 );
        sftp.setKeyPairProvider( new SimpleGeneratorHostKeyProvider( dir.resolve( "hostkey" ) ) );
        // Password login succeeds only for user/pw.
        sftp.setPasswordAuthenticator( ( user, password, session ) -> "user".equals( user ) && "pw".equals( password ) );
        sftp.setPublickeyAuthenticator( new AuthorizedKeysAuthenticator( dir.resolve( "authorized_keys" ) ) );
        sftp.setSubsystemFactories( List.of( new SftpSubsystemFactory() ) );
        // SFTP paths are rooted at sftp/, so '/in/c.txt' is the file written above.
        sftp.setFileSystemFactory( new VirtualFileSystemFactory( dir.resolve( "sftp" ) ) );
        sftp.start();

        host = PluginHost.start( dir.resolve( "data" ), 0, new Properties() );
        // Sets the admin password that the 'admin:secret' logins use.
        ConfigurationManager.getInstance().getCurrent().put( new ConfigKey( "admin.password", null, String.class ), "secret" );
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
        ftp.stop();
        sftp.stop();
    }

    /** @return the status and the body of the answer */
    static String call( String method, String path, String body, String login ) throws Exception {
        return PlannerHost.send( method, "api/taskplanner/" + path, body, login );
    }

    /** @return the JSON of a job or action of the id with the properties, given as name/value pairs */
    static String part( String id, String... properties ) throws Exception {
        // For example, part("x", "server", "h") gives {"id":"x","properties":{"server":"h"}}; the
        // properties must come in name/value pairs.
        StringBuilder json = new StringBuilder( "{\"id\":\"" + id + "\",\"properties\":{" );
        for( int i = 0; i < properties.length; i += 2 ) {
            // Only password and privatekey values are encoded; the others go in unescaped, so they
            // must hold no quote or backslash.
            String value = properties[i].matches( "password|privatekey" ) ? Encryption.encodePassword( properties[i + 1] ) : properties[i + 1];
            json.append( i == 0 ? "" : "," ).append( '"' ).append( properties[i] ).append( "\":\"" ).append( value ).append( '"' );
        }
        return json.append( "}}" ).toString();
    }

    /** @return the answer to the import of a task with the job and the actions */
    static String importTask( String job, String... actions ) throws Exception {
        // Imports as admin.
        return call( "POST", "import", "{\"name\":\"ftp\",\"jobs\":[" + job + "],\"resultactions\":[" + String.join( ",", actions ) + "]}", "admin:secret" );
    }

    /** Imports and runs a task with the job and the actions; @return the history of the finished run */
    static String run( String job, String... actions ) throws Exception {
        String answer = importTask( job, actions );
        assertTrue( answer.startsWith( "200 " ), answer );
        // The greedy leading .* leaves the last quoted run of word characters, so '200
        // {"id":"abc1"}' yields abc1.
        String id = answer.replaceAll( ".*\"(\\w+)\".*", "$1" );
        assertTrue( call( "GET", "task/" + id + "/execute", null, "admin:secret" ).startsWith( "200" ) );
        // 150 polls, 200 ms apart, give the run about 30 seconds to end.
        for( int i = 0; i < 150; i++ ) {
            Thread.sleep( 200 );
            String task = call( "GET", "task/" + id, null, "admin:secret" );
            // The run has ended once the body shows an end value that starts with a digit from 1
            // to 9; (?s) lets the match cross line breaks.
            if( task.matches( "(?s).*\"end\":[1-9].*" ) ) {
                return task.substring( task.indexOf( "\"history\":" ) );
            }
        }
        throw new AssertionError( "the task did not end" );
    }

    /** @return the files below the folder as "relative/path=content", sorted */
    static String files( String folder ) throws Exception {
        Path root = dir.resolve( folder );
        try( Stream<Path> walk = Files.walk( root ) ) {
            // Walks recursively, relativizes each regular file, turns backslashes into slashes and
            // sorts, giving for example 'a.txt=A,b.txt=B'; a nested file reads 'b/b.txt=B'.
            return walk.filter( Files::isRegularFile ).map( f -> root.relativize( f ).toString().replace( '\\', '/' ) + "=" + read( f ) ).sorted().collect( Collectors.joining( "," ) );
        }
    }

    static String read( Path file ) {
        try {
            return Files.readString( file );
        } catch( Exception e ) {
            // Wrapped as unchecked so read can be used inside the stream's map.
            throw new RuntimeException( e );
        }
    }

    static String local( String name ) {
        // Forward slashes keep the local path valid inside the unescaped JSON that part builds.
        return dir.resolve( name ).toString().replace( '\\', '/' );
    }

    @Test
    void folderDownloadedOverPassiveFtpIsUploadedOverSftpWithKeyAndOverFtpesAndSaved() throws Exception {
        // Downloads folder 'in' over passive FTP to down1. The downloaded files then go to an SFTP
        // upload with key login into /up/[date] named '[filename] [date] [time]', an FTPES upload
        // into ftpes, and a save into saved.
        String history = run( part( "job.ftpdownload", "protocol", "ftp", "server", "127.0.0.1", "portftp", "" + ftpPort, "logintype", "USER_PASSWORD", "username", "user",
                                    "password", "pw", "passive", "true", "source.path", "in", "path", local( "down1" ) ),
                        part( "result.ftp", "protocol", "sftp", "server", "127.0.0.1", "portsftp", "" + sftp.getPort(), "logintype_secure", "USER_KEYFILE", "username", "user",
                              "privatekey", privateKey, "password", "phrase", "path", "/up/[date]", "filenameformat", "[filename] [date] [time]" ),
                        part( "result.ftp", "protocol", "ftpes", "server", "127.0.0.1", "portftp", "" + ftpPort, "username", "user", "password", "pw", "passive", "true",
                              "path", "ftpes", "filenameformat", "[filename]" ),
                        part( "result.savefile", "destination", local( "saved" ), "filenameformat", "[filename]" ) );

        assertTrue( history.contains( "\"errors\":[]" ), history );
        // Only a.txt and b.txt arrive; the empty subfolder in/sub adds no file.
        assertEquals( "a.txt=A,b.txt=B", files( "down1" ) );
        assertEquals( "a.txt=A,b.txt=B", files( "saved" ) );
        assertEquals( "a.txt=A,b.txt=B", files( "ftp/ftpes" ) );
        String date = "\\d{4}-\\d\\d-\\d\\d";
        // The group captures the date folder and \1 makes both files share it. Each name is the
        // base name, the date and an hour-minute time, keeping .txt.
        assertTrue( files( "sftp/up" ).matches( "(D)/a D \\d\\d-\\d\\d\\.txt=A,\\1/b D \\d\\d-\\d\\d\\.txt=B".replace( "D", date ) ), files( "sftp/up" ) );
    }

    @Test
    void filesDownloadedOverSftpAndFtpAreUploadedOverImplicitFtpsAndAnonymousActiveFtp() throws Exception {
        // Two jobs, one downloading an SFTP file and one an FTP file, both into down2.
        String history = run( part( "job.ftpdownload", "protocol", "sftp", "server", "127.0.0.1", "portsftp", "" + sftp.getPort(), "username", "user", "password", "pw",
                                    "source.path", "/in/c.txt", "path", local( "down2" ) )
                                        + "," + part( "job.ftpdownload", "server", "127.0.0.1", "portftp", "" + ftpPort, "username", "user", "password", "pw",
                                                      "source.path", "in/b.txt", "path", local( "down2" ) ),
                        part( "result.ftp", "protocol", "ftps", "server", "127.0.0.1", "portftps", "" + ftpsPort, "username", "user", "password", "pw", "passive", "true",
                              "path", "/ftps/[filename]", "filenameformat", "[filename]" ),
                        part( "result.ftp", "protocol", "ftp", "server", "127.0.0.1", "portftp", "" + ftpPort, "logintype", "ANONYMOUS", "path", "drop" ) );

        assertTrue( history.contains( "\"errors\":[]" ), history );
        assertEquals( "b.txt=B,c.txt=C", files( "down2" ) );
        assertEquals( "b/b.txt=B,c/c.txt=C", files( "ftp/ftps" ) );
        assertTrue( files( "anon/drop" ).matches( "b (D)\\.txt=B,c (D)\\.txt=C".replace( "D", "\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d" ) ), files( "anon/drop" ) );
    }

    @Test
    void definitionsAreValidatedAndFailedRunsEndWithTheirError() throws Exception {
        // The import is refused with 400 when the server is missing, and then when the local
        // folder is missing.
        assertTrue( importTask( part( "job.ftpdownload", "source.path", "/in", "path", local( "x" ) ) ).matches( "400 .*No server is set\\..*" ) );
        assertTrue( importTask( part( "job.ftpdownload", "server", "127.0.0.1", "source.path", "/in" ) ).matches( "400 .*No folder is set\\..*" ) );
        // Built by hand so the key is not encoded. The newlines become \n escapes for JSON, and
        // the import is still accepted.
        String plainKey = "{\"id\":\"result.ftp\",\"properties\":{\"protocol\":\"sftp\",\"server\":\"127.0.0.1\",\"logintype_secure\":\"USER_KEYFILE\","
                        + "\"privatekey\":\"" + privateKey.replace( "\n", "\\n" ) + "\",\"password\":\"phrase\"}}";
        assertTrue( importTask( part( "job.ftpdownload", "server", "127.0.0.1", "source.path", "/in", "path", local( "x" ) ), plainKey ).startsWith( "200 " ) );

        String history = run( part( "job.ftpdownload", "server", "127.0.0.1", "portftp", "" + ftpPort, "username", "user", "password", "wrong", "source.path", "/in",
                                    "path", local( "down3" ) ) );
        // Expects exactly one error, carrying the FTP 530 login-refused reply.
        assertTrue( history.matches( ".*\"errors\":\\[\"[^\"]*530[^\"]*\"].*" ), history );

        // "/nofolder/.." is no folder there, so it is taken for a file whose local name ".." leaves the local folder
        history = run( part( "job.ftpdownload", "protocol", "sftp", "server", "127.0.0.1", "portsftp", "" + sftp.getPort(), "username", "user", "password", "pw",
                             "source.path", "/nofolder/..", "path", local( "down4/in" ) ) );
        assertTrue( history.contains( "resolves outside of the destination directory" ), history );
        // Nothing may be written below down4.
        assertEquals( "", files( "down4" ) );
    }

    @Test
    void downloadJobIsOfferedOnlyWithTheConfigurationPermission() throws Exception {
        // The user holds only the taskplanner permission.
        FileUserManager.get().createUserAccount( "planner", "pw", Permission.valueOfExistingOrCreate( "taskplanner" ) );
        String jobs = call( "GET", "definitions/jobs", null, "planner:pw" );
        // The download job is hidden from that user's list and its definition is not served to
        // them. Admin still sees the job, and the user still gets the FTP upload action.
        assertTrue( jobs.startsWith( "200 " ) && !jobs.contains( "job.ftpdownload" ), jobs );
        assertFalse( call( "GET", "definitions/jobs/job.ftpdownload", null, "planner:pw" ).startsWith( "200" ) );
        assertTrue( call( "GET", "definitions/jobs", null, "admin:secret" ).contains( "\"id\":\"job.ftpdownload\"" ) );
        assertTrue( call( "GET", "definitions/actions", null, "planner:pw" ).contains( "\"id\":\"result.ftp\"" ) );
    }
}
