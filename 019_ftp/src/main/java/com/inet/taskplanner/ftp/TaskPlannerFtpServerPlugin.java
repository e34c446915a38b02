/*
 * Declares the FTP task planner plugin and, when the plugin manager calls registerExtension, gives
 * it one result action factory for uploads and one job factory for downloads. The init, reset and
 * restart hooks are empty, so all wiring happens in registerExtension and registerHelp. LOGGER and
 * MSG are static constants, so other classes of the plugin, such as the factories reading their
 * labels from MSG, use them without an instance.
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
import com.inet.taskplanner.ftp.job.FtpDownloadJobFactory;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.job.JobFactory;

/**
 * The plugin requires the taskplanner plugin and is flagged optional. The internal jars include
 * commons-net and commons-vfs2, whose FTPFile and FileNotFolderException types the download job
 * uses.
 */
@PluginInfo(//
    id = "taskplanner.ftp", //
    dependencies = "taskplanner", //
    optionalDependencies = "", //
    packages = "com.inet.taskplanner.ftp", //
    internal = "commons-vfs2.jar;jsch.jar;httpclient.jar;commons-codec.jar;commons-net.jar", //
    group = "taskplanner", //
    description = "Extends the task planner to download files from - and upload task results to a server via FTP/FTPS/SFTP.", //
    description_de = "Erweitert den Aufgabenplaner zum Herunterladen von Dateien von einem Server und zum Hochladen von Aufgabenergebnissen auf einen Server via FTP/FTPS/SFTP.", //
    version = "5.2", //
    icon = "com/inet/taskplanner/ftp/taskplanner_ftp_48.png", //
    flags = { "optional" } //
)
public class TaskPlannerFtpServerPlugin implements ServerPlugin
{
    /**
     * Logger
     */
    public static final Logger LOGGER = LogManager.getLogger( "Task Planner" );

    /**
     * Get the localized messages of the plugin.
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.taskplanner.ftp.structure.i18n.ConfigStructure", TaskPlannerFtpServerPlugin.class );

    // Nothing is prepared here; the factories are created in registerExtension instead.
    @Override
    public void init( ServerPluginManager serverPluginManager )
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

    @Override
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        // Each factory is registered under its base API type rather than its concrete class.
        serverPluginManager.register( ResultActionFactory.class, new FtpResultActionFactory() );
        serverPluginManager.register( JobFactory.class, new FtpDownloadJobFactory() );
    }

    @Override
    public void registerHelp( HelpProviderContainer helpProviderContainer )
    {
        // The help entry is bound to the taskplanner permission, which is created by name if it
        // does not exist yet. The empty braces make an anonymous subclass of HelpProviderImpl.
        helpProviderContainer.add( new HelpProviderImpl( "taskplanner", 9103, Permission.valueOfExistingOrCreate( "taskplanner" ) ) {}, "taskplanner" );

    }
}
