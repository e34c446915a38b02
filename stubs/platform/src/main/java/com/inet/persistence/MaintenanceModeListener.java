/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.persistence;

/**
 * Told when the maintenance mode ends.
 */
public interface MaintenanceModeListener {

    /**
     * Called after the maintenance mode ended.
     */
    void finish();
}
