/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 * It stands in for the report engine's check of request properties: the report cache asks every registered checker
 * before it hands out an engine for a request (see Cache.getEngine).
 */
package com.inet.report;

import java.util.Properties;

public interface PropertiesChecker {

    /**
     * Asked before the engine for the request is created; throwing refuses the request.
     */
    void checkProperties( Properties properties, Object request ) throws ReportException;

    /**
     * Asked with the created engine before it is handed out; throwing refuses the request.
     */
    void checkProperties( Engine engine, Properties properties, Object request ) throws ReportException;
}
