/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.persistence;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The maintenance mode of the server. Once started it holds until the maintenance page ends it (end()), which tells
 * the listeners.
 */
public enum MaintenanceMode {
    NONE, MAINTENANCE;

    private static volatile MaintenanceMode state = NONE;

    private static final List<MaintenanceModeListener> LISTENERS = new CopyOnWriteArrayList<>();

    public static void start() {
        state = MAINTENANCE;
    }

    /**
     * Ends the maintenance mode and tells the listeners that it ended.
     */
    public static void end() {
        if (state != NONE) {
            state = NONE;
            LISTENERS.forEach(MaintenanceModeListener::finish);
        }
    }

    public static MaintenanceMode getState() {
        return state;
    }

    public static void addListener(MaintenanceModeListener listener) {
        LISTENERS.add(listener);
    }
}
