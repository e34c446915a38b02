/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.logging;

/**
 * The loggers of the server's own parts: the stand-in makes them at once.
 */
public class CoreLoggers {

    public static void addLoggers(String... names) {
        for( String name : names ) {
            LogManager.getLogger( name );
        }
    }
}
