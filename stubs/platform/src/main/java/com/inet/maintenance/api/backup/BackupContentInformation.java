/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.maintenance.api.backup;

import java.util.List;

public interface BackupContentInformation {

    void putTaskDetails(String taskKey, List<String> details);
}
