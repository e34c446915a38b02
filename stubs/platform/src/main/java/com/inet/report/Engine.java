/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 * It stands in for the report engine: one engine holds the properties of one report request and calls the
 * registered user defined formula functions by name, as a report formula does.
 */
package com.inet.report;

import java.beans.Expression;
import java.util.Properties;

import com.inet.plugin.ServerPluginManager;
import com.inet.report.formula.UserDefinedFunction;

public class Engine {

    private final Properties properties;

    public Engine( Properties properties ) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Calls the user defined function of that name: a public method of a registered UserDefinedFunction that takes
     * the given arguments.
     * @return the function's result
     * @throws ReportException if no registered function fits or the function fails
     */
    public Object callFunction( String name, Object... args ) throws ReportException {
        for( UserDefinedFunction functions : ServerPluginManager.getInstance().get( UserDefinedFunction.class ) ) {
            try {
                return new Expression( functions, name, args ).getValue();
            } catch( NoSuchMethodException ex ) {
                // not a function of this class, try the next one
            } catch( Exception ex ) {
                throw new ReportException( name + ": " + ex, ex );
            }
        }
        throw new ReportException( "Unknown function: " + name, null );
    }
}
