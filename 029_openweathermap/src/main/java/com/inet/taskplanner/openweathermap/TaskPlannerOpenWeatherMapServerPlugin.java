/*
 * Defines a server plugin that contributes one job factory to the task planner when its extensions
 * are registered. It also holds a logger and a translation bundle for the rest of the plugin to
 * use. Its init, reset and restart hooks do nothing.
 */
package com.inet.taskplanner.openweathermap;

import com.inet.classloader.I18nMessages;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.job.JobFactory;

@PluginInfo(id = "taskplanner.openweathermap", 
                version = "25.10.415", 
        icon = "com/inet/taskplanner/openweathermap/taskplanner_openweather_48.png",
        dependencies="taskplanner", 
        optionalDependencies="",
        packages="",
        group="samples",
        flags="")
public class TaskPlannerOpenWeatherMapServerPlugin implements ServerPlugin {

    
    /**
     * The logger is named after the task planner, not after this plugin's id.
     */
    public static final Logger LOGGER = LogManager.getLogger("Task Planner");
    
    /** Translations */
    public static final I18nMessages MSG = new I18nMessages("com.inet.taskplanner.openweathermap.structure.i18n.ConfigStructure", TaskPlannerOpenWeatherMapServerPlugin.class  );
    
    
   @Override
   public void registerExtension( ServerPluginManager spm )
    {
        // A new factory instance is created each time this method runs.
        spm.register( JobFactory.class, new OpenWeatherMapJobFactory( ) );
    }

    @Override
    public void init( ServerPluginManager spm )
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
