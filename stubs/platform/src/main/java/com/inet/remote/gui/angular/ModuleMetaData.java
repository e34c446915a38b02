/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.remote.gui.angular;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * What the page of a module is made of: its path, the HTML template, its name and the scripts it loads.
 */
public class ModuleMetaData {

    final String path;

    final URL template;

    String name;

    final List<String> jsPaths = new ArrayList<>();

    boolean pwaEnabled;

    boolean showPwaPrompt;

    public ModuleMetaData(String path, URL template) {
        this.path = path;
        this.template = template;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addJsPath(String path) {
        jsPaths.add( path );
    }

    public void setPWAEnabled(boolean enabled) {
        this.pwaEnabled = enabled;
    }

    public void setShowPwaPrompt(boolean show) {
        this.showPwaPrompt = show;
    }
}
