/*
 * Registers the FTP upload action factory and the FTP download job factory with the plugin
 * manager, and adds a help entry for the task planner. LOGGER and MSG are public statics that the
 * action, job and factory classes share for debug output and localized text. init, reset and
 * restart do nothing.
 */
package com.inet.taskplanner.ftp;

import com.inet.classloader.I18nMessages;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.taskplanner.ftp.action.FtpResultActionFactory;
import com.inet.taskplanner.ftp.job.FtpJobFactory;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.job.JobFactory;

/**
 * Plugin definition for Task Planner FTP
 *
 */
@PluginInfo( //
        id = "taskplanner.ftp", //
        dependencies = "taskplanner", //
        optionalDependencies = "", //
        packages = "com.inet.taskplanner.ftp", //
        internal = "commons-vfs2.jar;jsch.jar;httpclient.jar;commons-codec.jar;commons-net.jar", //
        group = "taskplanner", //
        version = "24.4.315",//
        icon = "com/inet/taskplanner/ftp/taskplanner_ftp_48.png", //
        flags = "optional" //
)
public class TaskPlannerFtpServerPlugin implements ServerPlugin
{

    /**
     * Named logger that the download job uses to trace which remote location it checks and how
     * that location is classified.
     */
    public static final Logger LOGGER = LogManager.getLogger("Task Planner");

    /**
     * Resource bundle resolved relative to this class; the factories look up their field labels,
     * summary captions and validation messages here by key.
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.taskplanner.ftp.structure.i18n.ConfigStructure",
                                                            TaskPlannerFtpServerPlugin.class);

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Each factory is registered under its extension interface, so the task planner can offer
        // the FTP upload as a result action and the FTP download as a job.
        spm.register(ResultActionFactory.class, new FtpResultActionFactory());
        spm.register(JobFactory.class, new FtpJobFactory());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
        // not used
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // not used
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        // not used
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // Adds a help provider keyed "taskplanner". Access to it requires the "taskplanner"
        // permission, which is fetched if it exists and created otherwise.
        container.add( //
                      new HelpProviderImpl( //
                                            "taskplanner", //
                                            9103, //
                                            new Permission[]
                                            { Permission.valueOfExistingOrCreate("taskplanner") } //
                      ) //
                      {
                      }, //
                      "taskplanner" //
        );
    }

}
