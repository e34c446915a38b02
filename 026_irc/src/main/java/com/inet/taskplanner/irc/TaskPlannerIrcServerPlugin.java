/*
 * Plugin entry point for the IRC result action. When asked to register extensions, it registers
 * one IrcResultActionFactory under ResultActionFactory, and it adds a help provider under the
 * "taskplanner" key. It also holds the shared logger and message bundle that the action and
 * factory use for log output, labels, default messages and validation errors. The init, reset and
 * restart lifecycle methods do nothing.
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
 * Plugin that provides the IRC result action.
 */
@PluginInfo(id = "taskplanner.irc",
        dependencies = "taskplanner",
        optionalDependencies = "",
        packages = "com.inet.taskplanner.irc",
        internal = "irc-api.jar",
        group = "taskplanner",
        version = "26.4.321",
        icon = "com/inet/taskplanner/irc/taskplanner_irc_48.png",
        flags = "optional")
public class TaskPlannerIrcServerPlugin implements ServerPlugin {

    /**
     * Used by IrcResultAction to log password decoding failures.
     */
    public static final Logger LOGGER = LogManager.getLogger("Task Planner");
    /**
     * Resolves every "taskplanner.irc.resulthandler.*" key used for form labels, default messages
     * and validation errors.
     */
    public static final I18nMessages MSG =
            new I18nMessages("com.inet.taskplanner.irc.structure.i18n.ConfigStructure", TaskPlannerIrcServerPlugin.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager serverPluginManager) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager serverPluginManager) {
        // A single factory instance is registered, and every IRC action definition passes through
        // it.
        serverPluginManager.register(ResultActionFactory.class, new IrcResultActionFactory());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp(HelpProviderContainer helpProviderContainer) {
        // Anonymous subclass of HelpProviderImpl with no overrides, gated by the "taskplanner"
        // permission, which is created if it does not already exist.
        helpProviderContainer.add(new HelpProviderImpl("taskplanner", 9104, Permission.valueOfExistingOrCreate("taskplanner")) {
        }, "taskplanner");
    }

}
