package com.inet.samples.propertieschecker;

import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;

import java.util.Properties;

/**
 * PropertiesChecker allows to add custom security checks
 */
public class CustomPropertiesChecker implements PropertiesChecker {

    @Override
    public void checkProperties( Properties properties, Object request ) throws ReportException {
        // no checks, all properties are accepted
    }

    @Override
    public void checkProperties( Engine engine, Properties properties, Object request ) throws ReportException {
        // no checks, all properties are accepted
    }
}
