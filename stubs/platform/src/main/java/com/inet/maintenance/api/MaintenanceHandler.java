/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.maintenance.api;

import com.inet.http.ClientMessageException;

public abstract class MaintenanceHandler<INPUT, OUTPUT> {

    public abstract String getMethodName();

    public abstract OUTPUT invoke(INPUT request) throws ClientMessageException;
}
