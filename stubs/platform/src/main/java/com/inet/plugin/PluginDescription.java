/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.plugin;

import java.util.Locale;

public interface PluginDescription {

    String getDisplayName(String key, Locale locale);

    String getDescription(Locale locale);
}
