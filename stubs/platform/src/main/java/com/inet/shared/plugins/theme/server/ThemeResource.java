/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.shared.plugins.theme.server;

import java.net.URL;

public class ThemeResource {

    public ThemeResource(int priority, String application, URL less) {
    }
}
