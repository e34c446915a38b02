package com.inet.samples.factory;

import java.util.Properties;

import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.cache.EngineFactory;

/**
 * Engine factory for the report cache: the cache uses it to create each Engine it hands out.
 */
public class CustomEngineFactory implements EngineFactory {

    @Override
    public Engine createEngine( Properties properties ) throws ReportException {
        // create and prepare the engine for the request here
        return new Engine( properties );
    }
}
