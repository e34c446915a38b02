/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.maintenance.api.backup;

public interface ProgressUpdater {

    void updateProgress(int percent);
}
