/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.plugin;

import com.inet.plugin.veto.VetoType;

public interface ServerPluginManagerListener {

    void vetoFinished(VetoType veto);
}
