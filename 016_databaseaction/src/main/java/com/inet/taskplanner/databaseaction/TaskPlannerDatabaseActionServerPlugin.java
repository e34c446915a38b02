/*
 * Adds database result actions to the task planner by registering two ResultActionFactory
 * implementations with the server plug-in manager, and exposes the message bundle MSG; the init,
 * reset and restart hooks are empty.
 */
package com.inet.taskplanner.databaseaction;

import com.inet.classloader.I18nMessages;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.action.ResultActionFactory;

/**
 * Server plug-in to extend the task plan with database actions.
 *
 */
@SuppressWarnings("WeakerAccess")
@PluginInfo(
        id = "taskplanner.databaseaction",
        dependencies = "taskplanner",
        optionalDependencies = "datasource",
        packages = "",
        group = "samples",
        version = "26.4.238",
        icon = "com/inet/taskplanner/databaseaction/taskplanner_databaseaction_48.png",
        flags = "")
public class TaskPlannerDatabaseActionServerPlugin implements ServerPlugin {

    /**
     * Language specific messages of the database action plug-in.
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.taskplanner.databaseaction.structure.i18n.ConfigStructure", TaskPlannerDatabaseActionServerPlugin.class);

    @Override
    public void registerExtension(ServerPluginManager spm) {
        // Both factories are registered under the same ResultActionFactory extension type. This is
        // the only work the plug-in does.
        spm.register(ResultActionFactory.class, new JdbcDatabaseResultActionFactory());
        spm.register(ResultActionFactory.class, new DataSourceDatabaseResultActionFactory());
    }

    /**
     * The plug-in keeps no state of its own, so init, reset and restart have nothing to set up or
     * clear.
     */
    @Override
    public void init(ServerPluginManager spm) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void restart() {
    }

}
