/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out console loggers by name. The level is the setting server.loglevel (STATUS, ERROR, WARN, INFO, DEBUG; default INFO).
 */
public class LogManager {

    private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<>();

    public static Logger getLogger(String name) {
        return LOGGERS.computeIfAbsent( name, ConsoleLogger::new );
    }

    public static Logger getConfigLogger() {
        return getLogger( "Configuration" );
    }

    public static Logger getApplicationLogger() {
        return getLogger( "Application" );
    }

    public static void deprecatedMessage() {
        StackTraceElement caller = StackWalker.getInstance().walk( s -> s.skip( 2 ).findFirst().map( StackWalker.StackFrame::toStackTraceElement ).orElse( null ) );
        getApplicationLogger().warn( "Deprecated API called from " + caller );
    }
}
