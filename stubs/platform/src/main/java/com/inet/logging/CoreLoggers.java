/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.logging;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * The names of the loggers the configuration shows.
 */
public class CoreLoggers {

    private static final Set<String> NAMES = new ConcurrentSkipListSet<>();

    public static void addLoggers(String... names) {
        for( String name : names ) {
            NAMES.add( name );
            LogManager.getLogger( name );
        }
    }
}
