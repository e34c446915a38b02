/*
 * Plugs a weather job into the task planner: registerExtension registers a new
 * OpenWeatherMapJobFactory under the JobFactory type, while init, reset and restart do nothing.
 * Two public static constants supply a shared logger and a message bundle.
 */
package com.inet.taskplanner.openweathermap;

import com.inet.classloader.I18nMessages;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.job.JobFactory;

/**
 * Plugin to read and parse weather data from OpenWeatherMap  
 *
 */
@PluginInfo(
        id = "taskplanner.openweathermap",
        dependencies = "taskplanner",
        optionalDependencies = "",
        packages = "",
        group = "samples",
        version = "26.4.238",
        icon = "com/inet/taskplanner/openweathermap/taskplanner_openweather_48.png",
        flags = ""
)
public class TaskPlannerOpenWeatherMapServerPlugin implements ServerPlugin {

    /**
     * Logs under the shared "Task Planner" logger name, not a plugin-specific one.
     */
    public static final Logger LOGGER = LogManager.getLogger("Task Planner");

    /**
     * Localized texts come from the ConfigStructure bundle, with this plugin class as its anchor.
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.taskplanner.openweathermap.structure.i18n.ConfigStructure", TaskPlannerOpenWeatherMapServerPlugin.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager spm) {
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

    @Override
    public void registerExtension(ServerPluginManager spm) {
        // Each call registers a fresh factory instance, and this class keeps no reference to it.
        spm.register(JobFactory.class, new OpenWeatherMapJobFactory());
    }

}
