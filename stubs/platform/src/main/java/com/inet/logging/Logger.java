/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.logging;

public interface Logger {

    void debug(String msg);

    void debug(Throwable t);

    void info(String msg);

    void info(Throwable t);

    void warn(String msg);

    void warn(Throwable t);

    void error(String msg);

    void error(Throwable t);

    void fatal(String msg);

    void status(String msg);

    boolean isDebug();
}
