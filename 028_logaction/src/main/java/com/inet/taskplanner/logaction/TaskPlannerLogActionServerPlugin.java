/*
 * Registers the log action factory with the server plugin manager and provides the logger and the
 * message bundle that the factory reads. The plugin keeps no other state, so init, reset and
 * restart have nothing to do.
 */
package com.inet.taskplanner.logaction;

import com.inet.classloader.I18nMessages;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.action.ResultActionFactory;

/**
 * Server plugin of extension Task Planner Log Action.
 *
 */
@PluginInfo(id = "taskplanner.logaction", //
        dependencies = "taskplanner", //
        optionalDependencies = "", //
        packages = "", //
        group = "taskplanner", //
        description_de = "Erweitert die Aufgabenplanung um eine Aktion zur Ausgabe von Texten in den Log-Stream.", //
        description = "Extends task planner by an action to print text results to a log stream.", //
        version = "1.0", //
        icon = "com/inet/taskplanner/logaction/logaction_48.png", //
        flags = "")
public class TaskPlannerLogActionServerPlugin implements ServerPlugin
{

    /**
     * Default logger
     */
    public static final Logger LOGGER = LogManager.getLogger( "Task Planner" );

    /**
     * I18n messages.
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.taskplanner.logaction.structure.i18n.ConfigStructure",
                                                             TaskPlannerLogActionServerPlugin.class );

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // One factory instance is registered under the ResultActionFactory extension type; it
        // reads its texts from MSG only when getInformation or getSummary is called.
        spm.register( ResultActionFactory.class, new LogResultActionFactory() );
    }

    /**
     * Nothing needs setting up after registration, because the factory builds its fields and texts
     * anew on each call.
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        // nothing
    }

    @Override
    public void reset()
    {
        // nothing
    }

    @Override
    public void restart()
    {
        // nothing
    }

}
