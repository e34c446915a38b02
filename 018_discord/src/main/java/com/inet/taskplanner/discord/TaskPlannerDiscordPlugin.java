/*
 * Registers the Discord webhook result action with the Task Planner and adds a help provider for
 * it. The plugin manager calls registerHelp and registerExtension, while init, reset and restart
 * do nothing. The static logger and message bundle are shared with the action classes.
 */
package com.inet.taskplanner.discord;

import com.inet.classloader.I18nMessages;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.taskplanner.discord.action.DiscordResultActionFactory;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionFactory;

/**
 * Main plugin class for the Task Planner Discord plugin. This class is like an activator.
 */
@PluginInfo( id="taskplanner.discord", dependencies="taskplanner", optionalDependencies="setupwizard",
        packages="com.inet.taskplanner.discord", internal="",
        group="taskplanner", version="20.10", icon="com/inet/taskplanner/discord/taskplanner_discord_48.png", flags="optional")
public class TaskPlannerDiscordPlugin implements ServerPlugin {

    /**
     * Shared with DiscordResultAction, whose readResponse writes each line of a successful webhook
     * reply here at info level.
     */
    public static final Logger LOGGER = LogManager.getLogger( "Task Planner" );

    /**
     * Holds the form labels, placeholders, summary texts and error messages used by the factory
     * and the action.
     */
    public static final I18nMessages MSG = new I18nMessages(
            "com.inet.taskplanner.discord.structure.i18n.ConfigStructure", TaskPlannerDiscordPlugin.class);

    @Override
    public void init( ServerPluginManager serverPluginManager ) {

    }

    @Override
    public void registerHelp(HelpProviderContainer helpProviderContainer) {
        // An empty anonymous subclass of HelpProviderImpl, shown only to users with the task
        // planner permission.
        HelpProviderImpl helpProvider = new HelpProviderImpl("taskplanner", 9109, TaskPlanner.PERMISSION_TASKPLANNER){};
        helpProviderContainer.add(helpProvider);
    }

    @Override
    public void registerExtension( ServerPluginManager serverPluginManager ) {
        // Without this registration the Task Planner cannot offer the Discord action to users.
        serverPluginManager.register( ResultActionFactory.class, new DiscordResultActionFactory());
    }

    @Override
    public void reset() {

    }

    @Override
    public void restart() {

    }
}
