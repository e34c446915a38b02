/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * A logger that writes to the console and keeps the last lines so that they can be read back.
 */
public class ConsoleLogger implements Logger {

    private static final int KEEP = 1000;

    private static final Deque<String> LAST = new ArrayDeque<>();

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern( "yyyy-MM-dd HH:mm:ss" );

    private final String name;

    /**
     * @param name the name of the logger
     */
    ConsoleLogger( String name ) {
        this.name = name;
    }

    /**
     * @return the last lines written by any logger, oldest first
     */
    public static List<String> getLastLines() {
        synchronized( LAST ) {
            return new ArrayList<>( LAST );
        }
    }

    /**
     * @return the level from the setting server.loglevel
     */
    private static LogLevel level() {
        return LogLevel.valueOf( System.getProperty( "server.loglevel", "INFO" ).toUpperCase() );
    }

    private void log( LogLevel lvl, String msg ) {
        if( lvl.ordinal() > level().ordinal() ) {
            return;
        }
        String id = LogID.current();
        String line = TIME.format( LocalDateTime.now() ) + " " + lvl + " [" + name + "]" + (id != null ? " [" + id + "]" : "") + " " + msg;
        synchronized( LAST ) {
            if( LAST.size() == KEEP ) {
                LAST.removeFirst();
            }
            LAST.addLast( line );
        }
        (lvl == LogLevel.ERROR ? System.err : System.out).println( line );
    }

    private void log( LogLevel lvl, Throwable t ) {
        StringWriter trace = new StringWriter();
        t.printStackTrace( new PrintWriter( trace ) );
        log( lvl, trace.toString().trim() );
    }

    @Override
    public void debug( String msg ) {
        log( LogLevel.DEBUG, msg );
    }

    @Override
    public void debug( Throwable t ) {
        log( LogLevel.DEBUG, t );
    }

    @Override
    public void info( String msg ) {
        log( LogLevel.INFO, msg );
    }

    @Override
    public void info( Throwable t ) {
        log( LogLevel.INFO, t );
    }

    @Override
    public void warn( String msg ) {
        log( LogLevel.WARN, msg );
    }

    @Override
    public void warn( Throwable t ) {
        log( LogLevel.WARN, t );
    }

    @Override
    public void error( String msg ) {
        log( LogLevel.ERROR, msg );
    }

    @Override
    public void error( Throwable t ) {
        log( LogLevel.ERROR, t );
    }

    @Override
    public void fatal( String msg ) {
        log( LogLevel.ERROR, "FATAL " + msg );
    }

    @Override
    public void status( String msg ) {
        log( LogLevel.STATUS, msg );
    }

    @Override
    public boolean isDebug() {
        return level() == LogLevel.DEBUG;
    }
}
