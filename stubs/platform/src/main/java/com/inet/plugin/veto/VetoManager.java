/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.plugin.veto;

/**
 * Knows whether a startup veto holds the server back. The stand-in raises no veto: the host tells its
 * ServerPluginManagerListeners vetoFinished(null) once all plug-ins are started.
 */
public abstract class VetoManager {

    private static final VetoManager INSTANCE = new VetoManager() {
        @Override
        public boolean isCurrentlyVetoed() {
            return false;
        }
    };

    public static VetoManager getInstance() {
        return INSTANCE;
    }

    public abstract boolean isCurrentlyVetoed();
}
