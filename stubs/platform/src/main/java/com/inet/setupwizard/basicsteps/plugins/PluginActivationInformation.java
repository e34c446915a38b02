/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.setupwizard.basicsteps.plugins;

import java.util.List;
import java.util.Map;

public interface PluginActivationInformation {

    List<String> getPluginsToActivate(Map<String,Boolean> activationStatus);
}
