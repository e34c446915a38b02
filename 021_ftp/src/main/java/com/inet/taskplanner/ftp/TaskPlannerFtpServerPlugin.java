/*
 * Hooks FTP support into the task planner: when extensions are registered, it hands one
 * result-action factory and one job factory to the server plugin manager, and it adds a help
 * provider under the "taskplanner" key. The static message bundle and logger are shared by the
 * job, session and definition classes, which use them for field labels, validation messages and
 * debug output. The init, reset and restart hooks do nothing.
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
 * Plugin to add FTP actions to TaskPlanner.
 */
@PluginInfo(id = "taskplanner.ftp", dependencies = "taskplanner", optionalDependencies = "", packages = {
    "com.inet.taskplanner.ftp" }, internal = {
        "commons-vfs2.jar;jsch.jar;httpclient.jar;commons-codec.jar;" + "commons-net.jar" }, group = "taskplanner", version = "20.10", icon = "com/inet/taskplanner/ftp/taskplanner_ftp_48.png", flags = "optional" )
public class TaskPlannerFtpServerPlugin implements ServerPlugin
{

    // Localized strings for field labels, summaries and validation messages, looked up by key
    // through getMsg in the shared definition and job classes.
    public static final I18nMessages MSG = new I18nMessages( "com.inet.taskplanner.ftp.structure.i18n.ConfigStructure",
            TaskPlannerFtpServerPlugin.class );

    public static final Logger LOGGER = LogManager.getLogger( "Task Planner" );

    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
        // not needed
    }

    @Override
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        // Actions and jobs are registered as separate extension types, so each factory is found
        // through its own interface.
        serverPluginManager.register( ResultActionFactory.class, new FtpResultActionFactory() );
        serverPluginManager.register( JobFactory.class, new FtpJobFactory() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // The anonymous subclass body is empty; the provider is tied to the "taskplanner"
        // permission, which is created if it does not exist yet.
        HelpProviderImpl help = new HelpProviderImpl( "taskplanner", 9103, Permission.valueOfExistingOrCreate( "taskplanner" ) )
        {
        };
        container.add( help, "taskplanner" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        // not needed
    }
}
