/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.cache.shutdown;

public interface ShutdownFinalizer {

    int order();

    void onShutdown();
}
