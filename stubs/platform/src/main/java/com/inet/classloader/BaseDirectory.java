/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.classloader;

import java.net.URL;

/**
 * The server's base directory.
 */
public interface BaseDirectory {

    URL getURL();
}
