package com.inet.taskplanner.irc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.taskplanner.PlannerHost;

class IrcResultActionTest {

    @TempDir
    Path data;

    @Test
    void postsStartMessageAndTextResultsToTheChannel() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        try( ServerSocket server = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) ) {
            // a test socket that speaks the commands used: it welcomes the user and keeps the lines the client sends until QUIT
            Thread irc = new Thread( () -> {
                try( Socket client = server.accept();
                     BufferedReader in = new BufferedReader( new InputStreamReader( client.getInputStream(), StandardCharsets.UTF_8 ) );
                     PrintWriter out = new PrintWriter( client.getOutputStream(), true, StandardCharsets.UTF_8 ) ) {
                    for( String line; (line = in.readLine()) != null && !line.startsWith( "QUIT" ); ) {
                        if( !line.isEmpty() ) {
                            received.add( line );
                        }
                        if( line.startsWith( "USER " ) ) {
                            out.print( ":irc.test 001 taskbot :Welcome taskbot\r\n:irc.test 005 taskbot CHANTYPES=# :are supported\r\n:irc.test 376 taskbot :End of MOTD\r\n" );
                            out.flush();
                        }
                    }
                    received.add( "QUIT" );
                } catch( Exception e ) {
                    received.add( e.toString() );
                }
            } );
            irc.start();
            List<String> errors = PlannerHost.runTask( data, Map.of( "text", "first line\n/me waves" ), "result.irc",
                            Map.of( "server", "127.0.0.1", "port", Integer.toString( server.getLocalPort() ), "channel", "#test", "startmessage", "Task done", "sendresults", "true" ) );
            irc.join( 10000 );
            assertEquals( List.of(), errors );
        }
        assertTrue( received.contains( "NICK taskbot" ), received.toString() );
        int join = received.indexOf( "JOIN #test" );
        assertTrue( join > 0, received.toString() );
        assertEquals( List.of( "PRIVMSG #test :Task done", "PRIVMSG #test :first line", "PRIVMSG #test :\u0001ACTION waves\u0001", "QUIT" ),
                      received.subList( join + 1, received.size() ) );
    }

    @Test
    void unreachableServerEndsTheRunWithAnError() throws Exception {
        int port;
        try( ServerSocket closed = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) ) {
            port = closed.getLocalPort();
        }
        List<String> errors = PlannerHost.runTask( data, Map.of( "text", "x" ), "result.irc", Map.of( "server", "127.0.0.1", "port", Integer.toString( port ) ) );
        assertEquals( 1, errors.size(), errors.toString() );
    }
}
