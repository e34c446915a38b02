/*
 * Wires the task planner into the plugin host. registerHelp adds help providers, and one of them
 * hides pages by permission and by whether the matching factory is available. registerExtension
 * registers triggers, result actions, series sources, client scripts and styles, notification
 * groups and user-related listeners with the ServerPluginManager. Registrations for mail, theme,
 * setupwizard, webapi.core, maintenance and usersandgroupsmanager only run inside
 * runIfPluginLoaded callbacks. registerExtension must run before init and reset, because both
 * dereference the web interface, servlet and print factory that only registerExtension stores in
 * fields.
 */
package com.inet.taskplanner;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.http.PluginServlet;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.logging.CoreLoggers;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.maintenance.api.MaintenanceExtension;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.notification.NotificationGroup;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.Executable;
import com.inet.plugin.FeatureLicenseInformation;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.remote.gui.IModule;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepsExecutionListener;
import com.inet.setupwizard.basicsteps.persistence.user.PersistenceUserFolderMigrator;
import com.inet.setupwizard.basicsteps.persistence.user.migrators.StringPersistenceValueToUserFieldMigrator;
import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;
import com.inet.shared.plugins.theme.server.ThemeResource;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.email.EmailResultActionFactory;
import com.inet.taskplanner.server.api.action.print.PrintResultActionFactory;
import com.inet.taskplanner.server.api.action.savefile.SaveFileResultActionFactory;
import com.inet.taskplanner.server.api.action.savefile.SaveFileService;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.series.db.DbSeriesFactory;
import com.inet.taskplanner.server.api.series.folder.FolderSeriesFactory;
import com.inet.taskplanner.server.api.series.json.JsonSeriesFactory;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.cron.CronTriggerFactory;
import com.inet.taskplanner.server.api.trigger.filechange.FileChangeTriggerFactory;
import com.inet.taskplanner.server.api.trigger.lowmemory.LowMemoryTriggerFactory;
import com.inet.taskplanner.server.api.trigger.serverstart.ServerStartTriggerFactory;
import com.inet.taskplanner.server.api.trigger.serverstop.ServerStopTriggerFactory;
import com.inet.taskplanner.server.api.trigger.time.TimeTriggerFactory;
import com.inet.taskplanner.server.internal.e;
import com.inet.taskplanner.server.internal.f;
import com.inet.taskplanner.server.internal.g;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroupsmanager.api.UserDeletionMessageProvider;

import java.net.URL;
import java.nio.file.Paths;

import javax.annotation.Nonnull;

/**
 * Plugin to implement TaskPlanner
 */
@PluginInfo(
    id = TaskPlannerServerPlugin.PLUGIN_ID,
    dependencies = "remotegui",
    optionalDependencies = "theme;setupwizard;webapi.core;mail;maintenance;usersandgroupsmanager;htmlengine",
    packages = "com.inet.taskplanner.server.api;com.inet.taskplanner.server.internalapi",
    group = "applications;taskplanner;webapi",
    permissions = "taskplanner",
    version = "24.4.338",
    icon = "com/inet/taskplanner/structure/taskplanner_48.png",
    internal = "cron-utils.jar;guava.jar;commons-cli.jar",
    flags = "optional")

public class TaskPlannerServerPlugin implements ServerPlugin
{
    /**
     * The plugin ID for {@link PluginInfo}
     */
    public static final String PLUGIN_ID = "taskplanner";

    /**
     * The name of the js resource to place the js into the html
     */
    public static final String TASKPLANNER_APP_JS = "taskplanner.js";

    /**
     * The name of the js resource for extra scripts
     */
    public static final String TASKPLANNER_APP_EXTRAS_JS = "taskplanner.extras.js";

    /**
     * The logger to dump warnings/errors of the Task Planner Plugin
     */
    public static final Logger LOGGER = LogManager.getLogger( "Task Planner" );

    /**
     * The localizer for everything server side
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.taskplanner.i18n.taskplanner", TaskPlannerServerPlugin.class );

    /**
     * The localizer for the client side
     */
    public static final I18nMessages MSG_CLIENT = new I18nMessages( "com.inet.taskplanner.client.i18n.LanguageResources", TaskPlannerServerPlugin.class );

    /**
     * A User-specific field to store view options for the planner view
     */
    public static final UserField<String> USERFIELD_TASKPLANNERVIEWOPTIONS = new UserField<String>( "taskplannerviewoptions", FieldTypeFactory.auto().withoutSearchTag() ) {};

    /**
     * Created in registerExtension and handed to both WebSocketEvent registrations there, so those
     * events and the later init and reset calls all work on this one instance.
     */
    private com.inet.taskplanner.server.webinterface.c webInterface;

    /**
     * Assigned and registered as the PluginServlet in registerExtension; init calls into it only
     * when the host runs under the servlet API.
     */
    private b pluginServlet;

    /**
     * Kept so that init can pass the plugin manager to the same instance that registerExtension
     * registered as a ResultActionFactory.
     */
    private PrintResultActionFactory printResultActionFactory;

    /**
     * Adds four help providers. The first two pass an empty string array, while the webapi and
     * maintenance providers pass arrays naming webapi.core and maintenance respectively.
     */
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // Programming help under id 9102 needs the task planner permission; the empty anonymous
        // subclass keeps the default visibility rules.
        container.add( new HelpProviderImpl( "programming", 9102, TaskPlanner.PERMISSION_TASKPLANNER ) {}, new String[0] );
        // Task planner help under id 9101 overrides isVisible so that pages for features this
        // server cannot offer stay hidden.
        container.add( new HelpProviderImpl( "taskplanner", 9101, TaskPlanner.PERMISSION_TASKPLANNER )
        {

            // Order matters. The superclass check runs first, so a page it hides is never shown.
            // In help-center mode every remaining page is then shown without looking up any
            // factory.
            @Override
            public boolean isVisible( @Nonnull HelpPage helpPage )
            {
                if( !super.isVisible( helpPage ) )
                {
                    return false;
                }
                if( ConfigurationManager.isHelpCenterMode() )
                {
                    return true;
                }
                // Keys other than the five tested here fall through to true. For example, a page
                // keyed "taskplanner.trigger.cron" passes the superclass check and, outside
                // help-center mode, matches no branch, so it is shown.
                try
                {
                    if( "taskplanner.action.savefile".equals( helpPage.getKey() ) )
                    {
                        // The factory is looked up by its extension name, and the page is shown
                        // exactly when that registered factory reports itself available.
                        return ServerPluginManager.getInstance().getSingleInstanceByName( ResultActionFactory.class, "result.savefile", false ).isAvailable();
                    }
                    else if( "taskplanner.series.json".equals( helpPage.getKey() ) )
                    {
                        return ServerPluginManager.getInstance().getSingleInstanceByName( SeriesFactory.class, "series.json", false ).isAvailable();
                    }
                    else if( "taskplanner.trigger.filechange".equals( helpPage.getKey() ) )
                    {
                        return ServerPluginManager.getInstance().getSingleInstanceByName( TriggerFactory.class, "trigger.filechange", false ).isAvailable();
                    }
                    else if( "taskplanner.action.email".equals( helpPage.getKey() ) )
                    {
                        // The email factory is registered only inside the mail callback in
                        // registerExtension, so a null lookup result hides this page instead of
                        // calling isAvailable on it.
                        ResultActionFactory emailFactory = ServerPluginManager.getInstance()
                                                  .getSingleInstanceByName( ResultActionFactory.class, "result.email", false );
                        return emailFactory != null && emailFactory.isAvailable();

                    }
                    else if( "taskplanner.trigger.serverstop".equals( helpPage.getKey() ) )
                    {
                        // The server-stop trigger page depends on the current user holding the
                        // CONFIGURATION permission rather than on any factory's availability.
                        return SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );
                    }
                    return true;
                }
                catch( IllegalStateException ex )
                {
                    // Any IllegalStateException from the lookups is logged at error level and
                    // hides the page instead of propagating to the help system.
                    LOGGER.error( ex );
                    return false;
                }
            }

        }, new String[0] );
        // Web API help is gated by the webapi.core permission, which valueOfExistingOrCreate
        // creates when it is not yet known, together with CONFIGURATION.
        container.add( new HelpProviderImpl( "webapi", 9152, true, Permission.valueOfExistingOrCreate( "webapi.core" ), Permission.CONFIGURATION ) {},
                       new String[]{"webapi.core"} );
        // Maintenance help requires only the CONFIGURATION permission.
        container.add( new HelpProviderImpl( "maintenance", 9153, Permission.CONFIGURATION ) {}, new String[]{"maintenance"} );
    }

    /**
     * Runs before init. It fills the webInterface, pluginServlet and printResultActionFactory
     * fields that init and reset rely on, and defers optional-plugin registrations to
     * runIfPluginLoaded callbacks.
     */
    @Override
    public void registerExtension( final ServerPluginManager spm )
    {
        // Uses the same "Task Planner" name as LOGGER, so the core logging setup covers this
        // plugin's logger.
        CoreLoggers.addLoggers( "Task Planner" );
        // Makes the view-options user field known to the host; the setupwizard migrator below
        // writes into this same field.
        spm.register( UserField.class, USERFIELD_TASKPLANNERVIEWOPTIONS );

        spm.register( FeatureLicenseInformation.class, new c() );
        // One instance is shared by both web socket events registered next and is used again by
        // init and reset.
        webInterface = new com.inet.taskplanner.server.webinterface.c();
        spm.register( WebSocketEvent.class, new com.inet.taskplanner.server.webinterface.events.b( webInterface ) );
        spm.register( WebSocketEvent.class, new com.inet.taskplanner.server.webinterface.events.c( webInterface ) );

        spm.register( IModule.class, new d() );

        pluginServlet = new b();
        spm.register( PluginServlet.class, pluginServlet );

        // All six trigger factories are registered unconditionally. The file-change help page
        // later asks the registered instance named "trigger.filechange" whether it is available.
        spm.register( TriggerFactory.class, new TimeTriggerFactory() );
        spm.register( TriggerFactory.class, new CronTriggerFactory() );
        spm.register( TriggerFactory.class, new LowMemoryTriggerFactory() );
        spm.register( TriggerFactory.class, new FileChangeTriggerFactory() );
        spm.register( TriggerFactory.class, new ServerStartTriggerFactory() );
        spm.register( TriggerFactory.class, new ServerStopTriggerFactory() );
        // The email result action exists only when the mail plugin is loaded, which is why the
        // help visibility check tolerates a missing email factory.
        spm.runIfPluginLoaded( "mail", new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( ResultActionFactory.class, new EmailResultActionFactory() );
            }
        } );
        spm.register( ResultActionFactory.class, new SaveFileResultActionFactory() );
        spm.register( ResultActionFactory.class, new com.inet.taskplanner.server.api.action.nexttask.b() );
        spm.register( SaveFileService.class, new com.inet.taskplanner.server.api.action.savefile.a() );
        // Stored in a field as well as registered, so init can call init(spm) on the very instance
        // the host knows.
        printResultActionFactory = new PrintResultActionFactory();
        spm.register( ResultActionFactory.class, printResultActionFactory );
        spm.register( SeriesFactory.class, new JsonSeriesFactory() );
        spm.register( SeriesFactory.class, new DbSeriesFactory() );
        spm.register( SeriesFactory.class, new FolderSeriesFactory() );

        // Prebuilt JS script
        FileCombiner.CombinedFile file = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
        // The client scripts collected here are bundled with the client messages and registered
        // for remotegui under TASKPLANNER_APP_JS.
        file.add( getClass(), "client/js/app.js" );
        file.add( getClass(), "client/js/fields/boolean.directive.js" );
        file.add( getClass(), "client/js/fields/colorField.directive.js" );
        file.add( getClass(), "client/js/fields/filechooserAddonButton.directive.js" );
        file.add( getClass(), "client/js/fields/numberRange.directive.js" );
        file.add( getClass(), "client/js/fields/numberWrapper.directive.js" );
        file.add( getClass(), "client/js/fields/passwordTextField.directive.js" );
        file.add( getClass(), "client/js/fields/renderer.directive.js" );
        file.add( getClass(), "client/js/fields/simpleDateTimeField.directive.js" );
        file.add( getClass(), "client/js/fields/simpleFileFolderField.directive.js" );
        file.add( getClass(), "client/js/fields/simpleGroup.directive.js" );
        file.add( getClass(), "client/js/fields/simpleLabel.directive.js" );
        file.add( getClass(), "client/js/fields/simpleLink.directive.js" );
        file.add( getClass(), "client/js/fields/simpleSelect.directive.js" );
        file.add( getClass(), "client/js/fields/simpleTextField.directive.js" );
        file.add( getClass(), "client/js/fields/stringTable.directive.js" );
        file.add( getClass(), "client/js/fields/textAreaField.directive.js" );
        file.add( getClass(), "client/js/fields/simpleCurrencyField.directive.js" );
        file.add( getClass(), "client/js/model.js" );
        file.add( getClass(), "client/js/factory.js" );
        file.add( getClass(), "client/js/controller.js" );
        // Attaches the client-side localizer so the bundled scripts receive their translated texts
        // together with the code.
        file.addMessages( MSG_CLIENT );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", TASKPLANNER_APP_JS, file ) );

        // Registers TASKPLANNER_APP_EXTRAS_JS with an empty combined file, so the name exists even
        // though this plugin adds no script to it.
        spm.register( CombinedFileDescription.class,
                      new CombinedFileDescription( "remotegui", TASKPLANNER_APP_EXTRAS_JS,
                                                   new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" ) ) );

        // Inside the anonymous Executable, getClass() returns the anonymous class, which lives in
        // this package. The relative LESS paths therefore resolve against the same package as the
        // outer class.
        spm.runIfPluginLoaded( "theme", new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( ThemeResource.class, new ThemeResource( 100, "remotegui",
                                                                      getClass().getResource( "client/css/taskplanner.less" ) ) );
                spm.register( ThemeResource.class, new ThemeResource( 101, "remotegui",
                                                                      getClass().getResource( "client/css/taskplanner_sprites.less" ) ) );
            }
        } );
        // The precompiled CSS is registered unconditionally as defaulttheme.css at 100, regardless
        // of whether the theme plugin supplied the LESS sources.
        FileCombiner.CombinedFile cssFile = new FileCombiner.CombinedFile( "text/css; charset=utf-8" );
        cssFile.add( getClass(), "client/css/taskplanner.css" );
        cssFile.add( getClass(), "client/css/taskplanner_sprites.css" );
        spm.register( CombinedFileDescription.class,
                      new CombinedFileDescription( "remotegui", 100, "defaulttheme.css", cssFile ) );

        // With the setup wizard present, the migrators move stored per-user data such as
        // Taskplanner/viewoptions.string into USERFIELD_TASKPLANNERVIEWOPTIONS, and setup steps
        // and listeners join the wizard run.
        spm.runIfPluginLoaded( "setupwizard", new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( PersistenceUserFolderMigrator.class,
                              new StringPersistenceValueToUserFieldMigrator( Paths.get( "Taskplanner", "viewoptions.string" ),
                                                                             USERFIELD_TASKPLANNERVIEWOPTIONS ) );
                spm.register( PersistenceUserFolderMigrator.class, new com.inet.taskplanner.setup.c() );
                spm.register( SetupStepsExecutionListener.class, new com.inet.taskplanner.setup.a() );
                spm.register( PluginActivationInformation.class, new com.inet.taskplanner.webapi.b() );
                spm.register( SetupStep.class, new com.inet.taskplanner.setup.actionmigration.a() );
            }
        } );
        // Unlike the wizard registrations above, this listener and the user event listener are
        // registered whether or not setupwizard is loaded.
        spm.register( ServerPluginManagerListener.class, new com.inet.taskplanner.setup.b() );
        spm.register( UserEventListener.class, new g() );

        // The Web API extension is registered only when webapi.core is loaded.
        spm.runIfPluginLoaded( "webapi.core", new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( WebAPIExtension.class, new com.inet.taskplanner.webapi.a() );
            }
        } );

        // When the maintenance plugin is loaded, this registers its extension, seven handlers, and
        // the HTML page and script the maintenance UI serves under remotegui.
        spm.runIfPluginLoaded( "maintenance", new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( MaintenanceExtension.class, new com.inet.taskplanner.maintenance.a() );

                spm.register( MaintenanceHandler.class, new com.inet.taskplanner.maintenance.handler.g() );
                spm.register( MaintenanceHandler.class, new com.inet.taskplanner.maintenance.handler.f() );
                spm.register( MaintenanceHandler.class, new com.inet.taskplanner.maintenance.handler.c() );
                spm.register( MaintenanceHandler.class, new com.inet.taskplanner.maintenance.handler.h() );
                spm.register( MaintenanceHandler.class, new com.inet.taskplanner.maintenance.handler.e() );
                spm.register( MaintenanceHandler.class, new com.inet.taskplanner.maintenance.handler.b() );
                spm.register( MaintenanceHandler.class, new com.inet.taskplanner.maintenance.handler.d() );

                FileCombiner.CombinedFile html = new FileCombiner.CombinedFile( "text/html; charset=utf-8" );
                // The leading slash makes the resource path absolute on the classpath, so it does
                // not depend on which class resolves it.
                html.add( TaskPlannerServerPlugin.class, "/com/inet/taskplanner/maintenance/taskplanner_maintenance.html" );
                spm.register( CombinedFileDescription.class,
                              new CombinedFileDescription( "remotegui", 100, "taskplanner_maintenance/taskplanner_maintenance.html", html ) );

                FileCombiner.CombinedFile js = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
                js.add( TaskPlannerServerPlugin.class, "/com/inet/taskplanner/maintenance/taskplanner_maintenance.js" );
                // The maintenance script gets its own message bundle rather than MSG_CLIENT, so
                // its texts are delivered with that script.
                js.addMessages( new I18nMessages( "com.inet.taskplanner.maintenance.i18n.LanguageResources", TaskPlannerServerPlugin.class ) );
                spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 102, "maintenance.js", js ) );
            }
        } );

        // Both notification groups share the parent key "taskplanner.notification" and the same
        // configurability check. They differ in name, icon, title and whether web notifications
        // start active.
        spm.register( NotificationGroup.class, new NotificationGroup()
        {

            @Override
            @Nonnull
            public String getExtensionName()
            {
                return "taskplanner.notification.error";
            }

            @Override
            public URL getIconURL()
            {
                return TaskPlannerServerPlugin.class.getResource( "/com/inet/taskplanner/structure/taskplanner_error_32.png" );
            }

            @Override
            public String getDisplayName()
            {
                return MSG.getMsg( "taskplanner.notification.error.title" );
            }

            @Override
            public LocalizedKey getParentGroup()
            {
                return new LocalizedKey( "taskplanner.notification", MSG.getMsg( "plugin.id" ) );
            }

            @Override
            public boolean isDefaultActiveForWebnotifications()
            {
                // Error notifications start active for web notifications unless a user changes
                // that.
                return true;
            }

            @Override
            public boolean canBeConfiguredByUser()
            {
                // Only users holding the task planner permission may configure this group.
                return SystemPermissionChecker.checkAccess( TaskPlanner.PERMISSION_TASKPLANNER );
            }

        } );

        spm.register( NotificationGroup.class, new NotificationGroup()
        {

            @Override
            @Nonnull
            public String getExtensionName()
            {
                return "taskplanner.notification.status";
            }

            @Override
            public URL getIconURL()
            {
                return TaskPlannerServerPlugin.class.getResource( "/com/inet/taskplanner/structure/taskplanner_state_32.png" );
            }

            @Override
            public String getDisplayName()
            {
                return MSG.getMsg( "taskplanner.notification.status.title" );
            }

            @Override
            public LocalizedKey getParentGroup()
            {
                return new LocalizedKey( "taskplanner.notification", MSG.getMsg( "plugin.id" ) );
            }

            @Override
            public boolean isDefaultActiveForWebnotifications()
            {
                // Status notifications start inactive for web notifications, unlike the error
                // group.
                return false;
            }

            @Override
            public boolean canBeConfiguredByUser()
            {
                return SystemPermissionChecker.checkAccess( TaskPlanner.PERMISSION_TASKPLANNER );
            }

        } );

        // This provider goes through DynamicExtensionManager rather than spm, and only when
        // usersandgroupsmanager is loaded.
        spm.runIfPluginLoaded( "usersandgroupsmanager", new Executable()
        {

            @Override
            public void execute()
            {
                // Registered only when usersandgroupsmanager is loaded.
                DynamicExtensionManager.getInstance().register( UserDeletionMessageProvider.class, new f() );

            }
        } );
    }

    /**
     * Needs registerExtension to have run already. webInterface, pluginServlet and
     * printResultActionFactory are null until then, so calling init first would throw a
     * NullPointerException.
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        TaskPlanner.getInstance().registerEventListener( new a() );
        webInterface.a();
        // The servlet step is skipped when the host does not run under the servlet API.
        if( ServerPluginManager.IS_SERVLET_API )
        {
            pluginServlet.a();
        }
        // Passes the manager to the print factory instance that was registered as a
        // ResultActionFactory.
        printResultActionFactory.init( spm );
    }

    /**
     * Left empty, so a restart triggers no extra work in this plugin.
     */
    @Override
    public void restart()
    {
    }

    /**
     * Resets the shared web interface first, then calls reset on the instance that e.M() returns.
     */
    @Override
    public void reset()
    {
        webInterface.reset();
        try
        {
            e.M().reset();
        }
        catch( IllegalStateException ex )
        {
            // An IllegalStateException from that second step is logged only at debug level and
            // swallowed, so reset never passes it on to the host.
            LOGGER.debug( ex );
            return;
        }
    }

}
