/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 * It stands in for the report engine's factory type that Cache.setEngineFactory takes.
 */
package com.inet.report.cache;

import java.util.Properties;

import com.inet.report.Engine;
import com.inet.report.ReportException;

public interface EngineFactory {

    /**
     * Creates the engine for one report request.
     */
    Engine createEngine( Properties properties ) throws ReportException;
}
