/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 * It stands in for the report engine's cache: it hands out the engine for a report request, created by the
 * installed engine factory after every registered PropertiesChecker accepted the request.
 */
package com.inet.report.cache;

import java.util.List;
import java.util.Properties;

import com.inet.plugin.ServerPluginManager;
import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;

public class Cache {

    private static EngineFactory engineFactory = Engine::new;

    public static void setEngineFactory( EngineFactory engineFactory ) {
        Cache.engineFactory = engineFactory;
    }

    /**
     * Gives the engine for a report request.
     * @throws ReportException if a PropertiesChecker refuses the request or the engine cannot be created
     */
    public static Engine getEngine( Properties properties, Object request ) throws ReportException {
        List<PropertiesChecker> checkers = ServerPluginManager.getInstance().get( PropertiesChecker.class );
        for( PropertiesChecker checker : checkers ) {
            checker.checkProperties( properties, request );
        }
        Engine engine = engineFactory.createEngine( properties );
        for( PropertiesChecker checker : checkers ) {
            checker.checkProperties( engine, properties, request );
        }
        return engine;
    }
}
