/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.http.servlet;

import java.util.TimeZone;

/**
 * The time zone of the client: the browser sends none to this stand-in, so it is the server's.
 */
public class ClientTimezone {

    public static TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }
}
