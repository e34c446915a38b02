/*
 * Registers a FormulaSample instance as a user-defined formula function when the plugin manager
 * calls registerExtension; the annotation makes this plugin depend on the reporting plugin. The
 * other lifecycle callbacks do nothing.
 */
package com.inet.samples.formula;

import com.inet.logging.LogManager;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.formula.UserDefinedFunction;

/**
 * Example plugin for a ServerExtention
 * <p/>
 */
@PluginInfo(id = "customformulas",
            dependencies = "reporting",
            flags = "designer",
            group = "samples",
            version = "25.10.415",
            icon = "com/inet/samples/formula/cust_formula_48.png")
public class UserdefinedFormulaPlugin implements ServerPlugin {

	/**
	 * {@inheritDoc}
	 */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Exceptions from registration are caught here so they do not leave registerExtension.
        try
        {
            // Registers the FormulaSample under the UserDefinedFunction extension type.
            spm.register( UserDefinedFunction.class, new FormulaSample() );
        }
        catch( Exception ex )
        {
            // The failure is only logged to the configuration logger, not rethrown.
            LogManager.getConfigLogger().error( ex );
        }
    }

	/**
	 * {@inheritDoc}
	 */
    @Override
    public void init( ServerPluginManager spm )
    {
        // Put your code here
    }

	/**
	 * {@inheritDoc}
	 */
    @Override
    public void reset()
    {
        // Put your code here
    }

	/**
	 * {@inheritDoc}
	 */
    @Override
    public void restart()
    {
        // Put your code here
    }

}
