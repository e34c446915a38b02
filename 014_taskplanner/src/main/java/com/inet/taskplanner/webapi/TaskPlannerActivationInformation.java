/*
 * Tells setup's plugin activation to also enable "webapi.core" when "taskplanner.webapi" is marked
 * true in the given plugin map, and returns null otherwise.
 */
package com.inet.taskplanner.webapi;

import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Plugin Activation Information for webapi.core
 */
public class TaskPlannerActivationInformation implements PluginActivationInformation {
    
    /**
     * One fixed-size list returned on every matching call.
     */
    private static final List<String> webapiPlugins = Arrays.asList("webapi.core");

    @Override
    public List<String> getPluginsToActivate(Map<String, Boolean> allPlugins) {
        Boolean webapiPlugin = allPlugins.get("taskplanner.webapi");
        // A missing entry and an entry of false both lead to null.
        if (webapiPlugin != null && webapiPlugin == true) {
            return webapiPlugins;
        }
        return null;
    }

}
