/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.http.servlet;

import java.util.Locale;

/**
 * The locale of the client whose request the current thread serves; English when none is set.
 */
public class ClientLocale {

    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<>();

    public static Locale getThreadLocale() {
        Locale locale = LOCALE.get();
        return locale != null ? locale : Locale.ENGLISH;
    }

    public static void setThreadLocale(Locale locale) {
        LOCALE.set( locale );
    }
}
