/*
 * Makes SQL-running result actions available to the task planner by registering two
 * ResultActionFactory instances, JdbcDatabaseResultActionFactory and
 * DataSourceDatabaseResultActionFactory, when the plugin manager asks for extensions. It also
 * exposes a shared translator backed by the ConfigStructure bundle.
 */
package com.inet.taskplanner.databaseaction;

import com.inet.classloader.I18nMessages;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.action.ResultActionFactory;

/**
 * This plugin register actions which allow to execute sql statements.
 *
 */
@PluginInfo(id = "taskplanner.databaseaction", dependencies = { "taskplanner" }, optionalDependencies = { "datasource" }, packages = { "" }, group = "samples", version = "25.10.415", icon = "com/inet/taskplanner/databaseaction/taskplanner_databaseaction_48.png", flags = "")
public class TaskPlannerDatabaseActionServerPlugin implements ServerPlugin {

    /**
     * Translator
     */
    public static final I18nMessages MSG =
            new I18nMessages("com.inet.taskplanner.databaseaction.structure.i18n.ConfigStructure", TaskPlannerDatabaseActionServerPlugin.class);

    @Override
    public void registerExtension(ServerPluginManager serverPluginManager)
    {
        // Both factories go under the same ResultActionFactory key, so each is registered as a
        // separate entry.
        serverPluginManager.register(ResultActionFactory.class, new JdbcDatabaseResultActionFactory());
        serverPluginManager.register(ResultActionFactory.class, new DataSourceDatabaseResultActionFactory());
    }

    // init, reset and restart do no work, so the registrations above are the plugin's only effect.
    @Override
    public void init(ServerPluginManager serverPluginManager)
    {

    }

    @Override
    public void reset()
    {

    }

    @Override
    public void restart()
    {

    }

}
