/*
 * Plugs an IRC output action into the task planner: the server plugin manager calls
 * registerExtension to add a result action factory and registerHelp to add help content, while the
 * lifecycle hooks do nothing. The static logger and message bundle are shared by the rest of the
 * package.
 */
package com.inet.taskplanner.irc;

import com.inet.classloader.I18nMessages;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.taskplanner.server.api.action.ResultActionFactory;

/**
 * Entry point
 */
@PluginInfo( id = "taskplanner.irc", dependencies = "taskplanner", optionalDependencies = "", packages = "com.inet.taskplanner.irc",
         internal = "irc-api.jar", group = "taskplanner", description_de = "Erweitert die Aufgabenplanung um eine Ausgabe des Ergebnisses an einen IRC Kanal.",
         description = "Extends task planner by outputting the result to an IRC channel.", version = "5.0",
         icon = "com/inet/taskplanner/irc/taskplanner_irc_48.png",
         flags = "optional")
public class TaskPlannerIrcServerPlugin implements ServerPlugin {

    /**
     * Logger
     */
    public static final Logger LOGGER = LogManager.getLogger("Task Planner");

    /**
     * I18n
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.taskplanner.irc.structure.i18n.ConfigStructure", TaskPlannerIrcServerPlugin.class);

    @Override
    public void registerExtension(ServerPluginManager spm) {
        // Registering under the ResultActionFactory interface is what makes the IRC action
        // available to the task planner.
        spm.register(ResultActionFactory.class, new IrcResultActionFactory());
    }


    /**
     * The plugin keeps no instance state, so init, reset and restart have nothing to set up or
     * clear.
     */
    @Override
    public void init(ServerPluginManager spm) {

    }

    @Override
    public void registerHelp(HelpProviderContainer container) {
        // The help entry is filed under the taskplanner key and tied to the taskplanner
        // permission, which valueOfExistingOrCreate creates if it does not exist yet.
        container.add(new HelpProviderImpl("taskplanner", 9104, Permission.valueOfExistingOrCreate("taskplanner")) {}, "taskplanner");
    }

    @Override
    public void reset() {
    }

    @Override
    public void restart() {
    }
}
