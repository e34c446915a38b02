/*
 * Plugin entry point that adds an IRC channel output to the task planner. registerExtension
 * registers the factory for IrcResultAction, and registerHelp adds a help provider guarded by the
 * taskplanner permission. init, reset and restart do nothing. The static LOGGER and MSG are used
 * by IrcResultAction to log password decoding errors and to look up the default start and quit
 * messages.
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
 * Server-Plugin class.
 *
 */
@PluginInfo(id = "taskplanner.irc", dependencies = "taskplanner", optionalDependencies = "", packages = { "com.inet.taskplanner.irc" }, internal = "irc-api.jar", group = "taskplanner", //
        description_de = "Erweitert die Aufgabenplanung um eine Ausgabe des Ergebnisses an einen IRC Kanal.", //
        description = "Extends task planner by outputting the result to an IRC channel.", //
        version = "4.1", //
        icon = "com/inet/taskplanner/irc/taskplanner_irc_48.png", //
        flags = "optional")
public class TaskPlannerIrcServerPlugin implements ServerPlugin
{

    /**
     * Logger of the task planner.
     */
    public static final Logger LOGGER = LogManager.getLogger("Task Planner");

    /**
     * {@link I18nMessages} instance for the messages of this plugin.
     */
    public static final I18nMessages MSG =
            new I18nMessages("com.inet.taskplanner.irc.structure.i18n.ConfigStructure", TaskPlannerIrcServerPlugin.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager adapter )
    {
        // The factory is registered under the ResultActionFactory extension type.
        adapter.register(ResultActionFactory.class, new IrcResultActionFactory());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer container )
    {

        final int FEATURE_ID = 9104;
        // Uses the existing taskplanner permission, or creates it if it does not exist yet.
        Permission permission = Permission.valueOfExistingOrCreate("taskplanner");

        // An empty anonymous subclass of HelpProviderImpl, registered for the key "taskplanner"
        // with the feature id above.
        container.add(new HelpProviderImpl("taskplanner", FEATURE_ID, permission)
        {
        }, new String[] { "taskplanner" });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager adapter )
    {
        // empty
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // empty
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        // empty
    }

}
