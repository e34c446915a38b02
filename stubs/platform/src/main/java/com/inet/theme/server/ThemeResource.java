/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.theme.server;

import java.net.URL;

/**
 * A LESS resource that a plug-in adds to the theme of an application.
 */
public class ThemeResource {

    private final int priority;

    private final String application;

    private final URL less;

    public ThemeResource(int priority, String application, URL less) {
        this.priority = priority;
        this.application = application;
        this.less = less;
    }

    public ThemeResource(String application, URL less) {
        this( 0, application, less );
    }
}
