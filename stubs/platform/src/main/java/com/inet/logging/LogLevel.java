/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.logging;

public enum LogLevel {
    STATUS, ERROR, WARN, INFO, DEBUG;
}
