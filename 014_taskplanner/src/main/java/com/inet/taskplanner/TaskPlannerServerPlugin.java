/*
 * Registers the task planner's extensions with the server plugin manager and drives the plugin's
 * lifecycle. registerExtension creates a watcher registry, a servlet and a print action factory,
 * keeps them in fields, and registers them along with triggers, actions, series, client script and
 * style bundles, notification groups and user fields. Extensions tied to the optional plugins
 * mail, theme, setupwizard, webapi.core, maintenance and usersandgroupsmanager are registered only
 * inside runIfPluginLoaded callbacks. init must run after registerExtension because it uses the
 * three kept objects, and reset puts the registry and the task manager back. registerHelp adds
 * help providers, one of which hides pages whose backing factory is not available.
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
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.notification.Notification;
import com.inet.notification.NotificationGroup;
import com.inet.notification.NotificationManager;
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
import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;
import com.inet.taskplanner.maintenance.TaskPlannerMaintenanceExtension;
import com.inet.taskplanner.maintenance.backup.TaskPlannerBackupTask;
import com.inet.taskplanner.maintenance.handler.ActivateTasksHandler;
import com.inet.taskplanner.maintenance.handler.CheckPermissionsHandler;
import com.inet.taskplanner.maintenance.handler.DeactivateTasksHandler;
import com.inet.taskplanner.maintenance.handler.DeleteTasksHandler;
import com.inet.taskplanner.maintenance.handler.GetTasksOfUserHandler;
import com.inet.taskplanner.maintenance.handler.GetUsersHandler;
import com.inet.taskplanner.maintenance.handler.MoveTasksHandler;
import com.inet.taskplanner.maintenance.job.MaintenanceStartJobFactory;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.email.EmailResultActionFactory;
import com.inet.taskplanner.server.api.action.nexttask.NextTaskFactory;
import com.inet.taskplanner.server.api.action.print.PrintResultActionFactory;
import com.inet.taskplanner.server.api.action.savefile.SaveFileResultActionFactory;
import com.inet.taskplanner.server.api.fileservice.FileServiceForTaskPlanner;
import com.inet.taskplanner.server.api.fileservice.LocalFileService;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.series.db.DbSeriesFactory;
import com.inet.taskplanner.server.api.series.folder.FolderSeriesFactory;
import com.inet.taskplanner.server.api.series.json.JsonSeriesFactory;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.aftertask.AfterTaskTriggerFactory;
import com.inet.taskplanner.server.api.trigger.cron.CronTriggerFactory;
import com.inet.taskplanner.server.api.trigger.filechange.FileChangeService;
import com.inet.taskplanner.server.api.trigger.filechange.LocalFileChangeService;
import com.inet.taskplanner.server.api.trigger.filechange.FileChangeTriggerFactory;
import com.inet.taskplanner.server.api.trigger.lowmemory.LowMemoryTriggerFactory;
import com.inet.taskplanner.server.api.trigger.serverstart.ServerStartTriggerFactory;
import com.inet.taskplanner.server.api.trigger.serverstop.ServerStopTriggerFactory;
import com.inet.taskplanner.server.api.trigger.time.TimeTriggerFactory;
import com.inet.taskplanner.server.internal.TaskManagerImpl;
import com.inet.taskplanner.server.internal.TaskPlannerFields;
import com.inet.taskplanner.server.internal.UserTaskDeletionMessage;
import com.inet.taskplanner.server.webinterface.WatcherRegistry;
import com.inet.taskplanner.server.webinterface.events.ConnectEvent;
import com.inet.taskplanner.server.webinterface.events.DisconnectEvent;
import com.inet.taskplanner.setup.TaskPlannerInitializer;
import com.inet.taskplanner.setup.actionmigration.EmailResultActionMigrationStep;
import com.inet.taskplanner.setup.actionmigration.ResultActionMigrationStep;
import com.inet.taskplanner.webapi.TaskPlannerActivationInformation;
import com.inet.taskplanner.webapi.TaskPlannerWebAPIExtension;
import com.inet.theme.server.ThemeResource;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociation;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserEventAdapter;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroupsmanager.api.UserDeletionMessageProvider;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * Server side of the Task Planner Plugin.
 */
@PluginInfo(id = TaskPlannerServerPlugin.PLUGIN_ID, 
        dependencies = "remotegui;htmlengine", 
        optionalDependencies = "theme;setupwizard;webapi.core;mail;maintenance;usersandgroupsmanager;ai",
        packages = "com.inet.taskplanner.server.api;com.inet.taskplanner.server.internalapi",
        group = "applications;taskplanner;webapi", 
        version = "26.10.229",
        icon = "com/inet/taskplanner/structure/taskplanner_48.png", 
        internal = "cron-utils.jar", 
        flags = "optional")
public class TaskPlannerServerPlugin implements ServerPlugin
{

    /**
     * PluginID
     */
    public static final String PLUGIN_ID = "taskplanner";

    /**
     * Name of the combined client side js-File.
     */
    public final static String TASKPLANNER_APP_JS = "taskplanner.js";

    /**
     * Name of the client side js-File for additional extensions.
     */
    public final static String TASKPLANNER_APP_EXTRAS_JS = "taskplanner.extras.js";




    /**
     * Logger
     */
    @Nonnull
    public static final Logger LOGGER = LogManager.getLogger("Task Planner");

    /**
     * MessageBundle for server side
     */
    public final static I18nMessages MSG = new I18nMessages("com.inet.taskplanner.i18n.taskplanner", TaskPlannerServerPlugin.class);

    /**
     * MessageBundle for client side
     */
    public final static I18nMessages MSG_CLIENT = new I18nMessages("com.inet.taskplanner.client.i18n.LanguageResources",
                                                                   TaskPlannerServerPlugin.class);


    /**
     * MessageBundle for maintenance extension
     */
    public final static I18nMessages MSG_MAINTENANCE_CLIENT = new I18nMessages("com.inet.taskplanner.maintenance.i18n.LanguageResources",
                                                                               TaskPlannerServerPlugin.class);


    /**
     * User specific view option.
     */
    public final static UserField<String> USERFIELD_TASKPLANNERVIEWOPTIONS = new UserField<String>(
                                                                                                    "taskplannerviewoptions",
                                                                                                    FieldTypeFactory.auto()
                                                                                                                    .withoutSearchTag()) {
    };

    /**
     * Created in registerExtension and handed to both the connect and disconnect websocket events,
     * so they share this one instance; init starts it and reset resets it.
     */
    private WatcherRegistry webInterface;
    /**
     * Kept because init registers this servlet's service methods later, and only under the servlet
     * API.
     */
    private TaskPlannerServlet pluginServlet;
    /**
     * Kept so that init can initialise the same instance that registerExtension registered as a
     * result action factory.
     */
    private PrintResultActionFactory printResultActionFactory;

    /**
     * Adds four help providers to the container; the web API and maintenance providers are added
     * with a plugin id as the second argument, while the other two are added without one.
     */
    @Override
    public void registerHelp( HelpProviderContainer container )
    {

        // The programming help is passed the task planner permission, the same permission that the
        // main task planner help below is given.
        container.add(new HelpProviderImpl("programming", 9102, TaskPlanner.PERMISSION_TASKPLANNER) {
        });

        
        // OnlineHelp  
        HelpProviderImpl helpProvider = new HelpProviderImpl("taskplanner", 9101, TaskPlanner.PERMISSION_TASKPLANNER) {

            // Decides each page in order: a page the base provider rejects stays hidden; in help
            // center mode every page the base accepts is shown; otherwise the pages for optional
            // features follow the availability of their factories, and the server stop trigger
            // page follows configuration access.
            @Override
            public boolean isVisible( @Nonnull HelpPage helpPage )
            {
                if (!super.isVisible(helpPage)) {
                    return false;
                }
                
                if (ConfigurationManager.isHelpCenterMode()) {
                    //do not hide any help pages when the server is in helpcenter mode
                    return true;
                }
                
                // Every lookup below passes false as the third argument; an IllegalStateException
                // raised by a lookup or an availability check lands in the catch, which decides
                // for that page only.
                try {
                    // Example: the page keyed taskplanner.action.savefile is visible exactly when
                    // the factory registered under the name result.savefile reports isAvailable as
                    // true.
                    if ("taskplanner.action.savefile".equals(helpPage.getKey())) {
                        return ((ResultActionFactory)ServerPluginManager.getInstance().getSingleInstanceByName(ResultActionFactory.class, "result.savefile", false)).isAvailable();
                    }
                    // The JSON series page follows the factory registered under series.json in the
                    // same way.
                    if ("taskplanner.series.json".equals(helpPage.getKey())) {
                        return ((SeriesFactory)ServerPluginManager.getInstance().getSingleInstanceByName(SeriesFactory.class, "series.json", false)).isAvailable();
                    }

                    // The file change trigger page follows the factory registered under
                    // trigger.filechange.
                    if ("taskplanner.trigger.filechange".equals(helpPage.getKey())) {
                        return ((TriggerFactory)ServerPluginManager.getInstance().getSingleInstanceByName(TriggerFactory.class, "trigger.filechange", false)).isAvailable();
                    }

                    
                    // The email action factory is registered only when the mail plugin is loaded,
                    // inside registerExtension, so this page depends on that registration.
                    if ("taskplanner.action.email".equals(helpPage.getKey())) {
                        return ((ResultActionFactory)ServerPluginManager.getInstance().getSingleInstanceByName(ResultActionFactory.class, "result.email", false)).isAvailable();
                    }
                    // This check runs for the current caller, so the same page can be visible to
                    // one user and hidden from another.
                    if ("taskplanner.trigger.serverstop".equals(helpPage.getKey())) {
                        //do not show entry for normal user
                        return SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
                    }
                    // Any key that none of the checks above names, including every page not tied
                    // to an optional feature, is shown.
                    return true;
                } catch (IllegalStateException ex) {
                    // Logging the exception and returning false hides only this page, so the
                    // exception does not propagate out of isVisible.
                    LOGGER.error( ex );
                    return false;
                }
            }
            
        };
        container.add(helpProvider);
        
        // WebAPI
        helpProvider = new HelpProviderImpl("webapi", 9152, true, Permission.valueOfExistingOrCreate("webapi.core"), Permission.CONFIGURATION) {
        };
        // Added with webapi.core as its plugin id; the provider is given the webapi.core
        // permission, obtained through valueOfExistingOrCreate, together with configuration
        // permission.
        container.add(helpProvider, "webapi.core");

        // Maintenance
        helpProvider = new HelpProviderImpl("maintenance", 9153, Permission.CONFIGURATION) {
        };
        // Added with maintenance as its plugin id and given configuration permission only.
        container.add(helpProvider, "maintenance");
    }

    /**
     * Registers every extension in one pass and stores the watcher registry, servlet and print
     * factory in fields for init. The blocks passed to runIfPluginLoaded register their extensions
     * only when the named plugin is loaded, so the set of registered extensions depends on which
     * optional plugins are present.
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        //Logger
        CoreLoggers.addLoggers("Task Planner");

        //User field and license information
        spm.register(UserField.class, USERFIELD_TASKPLANNERVIEWOPTIONS);
        // The feature license information is registered unconditionally, next to the user field
        // for view options.
        spm.register(FeatureLicenseInformation.class, new TaskPlannerFeatureLicense());

        //WebSockets
        webInterface = new WatcherRegistry();
        // Connect and disconnect events receive the same registry object, so both act on the state
        // that init starts and reset clears.
        spm.register(WebSocketEvent.class, new ConnectEvent(webInterface));
        spm.register(WebSocketEvent.class, new DisconnectEvent(webInterface));

        //Module
        spm.register(IModule.class, new TaskPlannerModule());

        //PluginServlet
        pluginServlet = new TaskPlannerServlet();
        // The same instance is kept in pluginServlet, because init later calls
        // registerServiceMethods on it.
        spm.register(PluginServlet.class, pluginServlet);

        //Triggers
        spm.register(TriggerFactory.class, new TimeTriggerFactory());
        spm.register(TriggerFactory.class, new CronTriggerFactory());
        spm.register(TriggerFactory.class, new LowMemoryTriggerFactory());
        spm.register(TriggerFactory.class, new FileChangeTriggerFactory());
        // The file change trigger's service is registered under its own interface, separate from
        // the trigger factories.
        spm.register(FileChangeService.class, new LocalFileChangeService());
        spm.register(TriggerFactory.class, new ServerStartTriggerFactory());
        spm.register(TriggerFactory.class, new ServerStopTriggerFactory());
        spm.register(TriggerFactory.class, new AfterTaskTriggerFactory());

        //Actions
        spm.runIfPluginLoaded("mail", new Executable() {
            @Override
            public void execute()
            {
                // Registered inside the callback so the email action exists only when the mail
                // plugin is loaded; the email help page checks this same registration.
                spm.register(ResultActionFactory.class, new EmailResultActionFactory());
            }
        });
        // The save file, next task and print actions are registered whether or not mail is
        // present.
        spm.register(ResultActionFactory.class, new SaveFileResultActionFactory());
        spm.register(ResultActionFactory.class, new NextTaskFactory());
        // The local file service is registered under the task planner file service interface, next
        // to the actions.
        spm.register(FileServiceForTaskPlanner.class, new LocalFileService());
        // Held in a field so that init reaches this exact registered instance.
        printResultActionFactory = new PrintResultActionFactory();
        spm.register(ResultActionFactory.class, printResultActionFactory);

        //Series
        spm.register(SeriesFactory.class, new JsonSeriesFactory());
        spm.register(SeriesFactory.class, new DbSeriesFactory());
        spm.register(SeriesFactory.class, new FolderSeriesFactory());

        // One variable is reused: first for the main script bundle, then for the stylesheet bundle
        // further down.
        FileCombiner.CombinedFile combinedFile;
        //Main JavaScript
        combinedFile = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
        // Scripts are added in the order listed, starting with app.js, then the field directives,
        // and ending with model, factory and controller; keep that order when adding files.
        combinedFile.add(getClass(), "client/js/app.js");
        combinedFile.add(getClass(), "client/js/fields/boolean.directive.js");
        combinedFile.add(getClass(), "client/js/fields/colorField.directive.js");
        combinedFile.add(getClass(), "client/js/fields/filechooserAddonButton.directive.js");
        combinedFile.add(getClass(), "client/js/fields/numberRange.directive.js");
        combinedFile.add(getClass(), "client/js/fields/numberWrapper.directive.js");
        combinedFile.add(getClass(), "client/js/fields/passwordTextField.directive.js");
        combinedFile.add(getClass(), "client/js/fields/renderer.directive.js");
        combinedFile.add(getClass(), "client/js/fields/simpleDateTimeField.directive.js");
        combinedFile.add(getClass(), "client/js/fields/simpleFileFolderField.directive.js");
        combinedFile.add(getClass(), "client/js/fields/simpleGroup.directive.js");
        combinedFile.add(getClass(), "client/js/fields/simpleLabel.directive.js");
        combinedFile.add(getClass(), "client/js/fields/simpleLink.directive.js");
        combinedFile.add(getClass(), "client/js/fields/simpleSelect.directive.js");
        combinedFile.add(getClass(), "client/js/fields/simpleTextField.directive.js");
        combinedFile.add(getClass(), "client/js/fields/stringTable.directive.js");
        combinedFile.add(getClass(), "client/js/fields/textAreaField.directive.js");
        combinedFile.add(getClass(), "client/js/fields/simpleCurrencyField.directive.js");
        combinedFile.add(getClass(), "client/js/model.js");
        combinedFile.add(getClass(), "client/js/factory.js");
        combinedFile.add(getClass(), "client/js/controller.js");
        // The client message bundle is added into the same combined script as the sources above.
        combinedFile.addMessages(MSG_CLIENT);
        // Published for remotegui under the name held in TASKPLANNER_APP_JS.
        spm.register(CombinedFileDescription.class,
                     new CombinedFileDescription("remotegui", TASKPLANNER_APP_JS, combinedFile));

        //Secondary JavaScript for additional extensions
        spm.register(CombinedFileDescription.class,
                     new CombinedFileDescription("remotegui", TASKPLANNER_APP_EXTRAS_JS,
                                                 new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8")));

        //Theme
        spm.runIfPluginLoaded("theme", new Executable() {

            // The less sources are registered only when the theme plugin is loaded; the plain css
            // bundle below is registered either way.
            @Override
            public void execute()
            {
                //Icons & Colors
                spm.register(ThemeResource.class,
                             new ThemeResource(100, "remotegui",
                                               getClass().getResource("client/css/taskplanner.less")));
                //Sprites
                spm.register(ThemeResource.class,
                             new ThemeResource(101, "remotegui",
                                               getClass().getResource("client/css/taskplanner_sprites.less")));
            }
        });
        // The variable is reused for a stylesheet bundle holding the icon and color styles first
        // and the sprite styles second.
        combinedFile = new FileCombiner.CombinedFile("text/css; charset=utf-8");
        //Icons & Colors
        combinedFile.add(getClass(), "client/css/taskplanner.css");
        //Sprites
        combinedFile.add(getClass(), "client/css/taskplanner_sprites.css");
        // Published for remotegui as defaulttheme.css, with 100 passed as given.
        spm.register(CombinedFileDescription.class,
                     new CombinedFileDescription("remotegui", 100, "defaulttheme.css",
                                                 combinedFile));

        //Setup-Wizard
        spm.runIfPluginLoaded("setupwizard", new Executable() {
            @Override
            public void execute()
            {
                // With the setup wizard loaded, registers the activation information and then two
                // migration steps, the general result action step before the email step.
                spm.register(PluginActivationInformation.class, new TaskPlannerActivationInformation());
                spm.register(SetupStep.class, new ResultActionMigrationStep());
                spm.register(SetupStep.class, new EmailResultActionMigrationStep());
            }
        });

        //Task initialisation after startup
        spm.register(ServerPluginManagerListener.class, new TaskPlannerInitializer());

        //WebAPI
        spm.runIfPluginLoaded("webapi.core", new Executable() {

            @Override
            public void execute()
            {
                // Even with webapi.core loaded, the web API extension is registered only when the
                // servlet API is present.
                if (ServerPluginManager.IS_SERVLET_API) {
                    spm.register(WebAPIExtension.class, new TaskPlannerWebAPIExtension());
                }
            }
        });

        //Maintenance
        spm.runIfPluginLoaded("maintenance", new Executable() {

            @Override
            public void execute()
            {
                // The maintenance extension is registered whether or not the servlet API is
                // present.
                spm.register(MaintenanceExtension.class, new TaskPlannerMaintenanceExtension());

                // Handlers, the backup task and the maintenance page and script need the servlet
                // API; without it only the extension and the job factory are registered.
                if (ServerPluginManager.IS_SERVLET_API) {
                    spm.register(MaintenanceHandler.class, new GetUsersHandler());
                    spm.register(MaintenanceHandler.class, new GetTasksOfUserHandler());
                    spm.register(MaintenanceHandler.class, new CheckPermissionsHandler());
                    spm.register(MaintenanceHandler.class, new MoveTasksHandler());
                    spm.register(MaintenanceHandler.class, new DeleteTasksHandler());
                    spm.register(MaintenanceHandler.class, new ActivateTasksHandler());
                    spm.register(MaintenanceHandler.class, new DeactivateTasksHandler());
                    spm.register(BackupTask.class, new TaskPlannerBackupTask());

                    //HTML Site
                    CombinedFileDescription maintenanceTaskPlannerHTML;
                    CombinedFileDescription maintenanceJS;
                    // Declared locally because the outer combinedFile is reassigned, so it is not
                    // effectively final and cannot be used inside this callback.
                    FileCombiner.CombinedFile combinedFile;
                    combinedFile = new FileCombiner.CombinedFile("text/html; charset=utf-8");
                    combinedFile.add(TaskPlannerServerPlugin.class,
                                     "/com/inet/taskplanner/maintenance/taskplanner_maintenance.html");
                    // The page is published for remotegui under the path
                    // taskplanner_maintenance/taskplanner_maintenance.html.
                    maintenanceTaskPlannerHTML = new CombinedFileDescription("remotegui", 100,
                                                                             "taskplanner_maintenance/taskplanner_maintenance.html",
                                                                             combinedFile);
                    spm.register(CombinedFileDescription.class, maintenanceTaskPlannerHTML);

                    //JS
                    combinedFile = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
                    combinedFile.add(TaskPlannerServerPlugin.class,
                                     "/com/inet/taskplanner/maintenance/taskplanner_maintenance.js");
                    // The maintenance message bundle is added into maintenance.js itself.
                    combinedFile.addMessages(MSG_MAINTENANCE_CLIENT);
                    // Published for remotegui as maintenance.js, with 102 passed as given.
                    maintenanceJS = new CombinedFileDescription("remotegui", 102,
                                                                "maintenance.js", combinedFile);
                    spm.register(CombinedFileDescription.class, maintenanceJS);


                }
                // Lies outside the servlet API check, so the maintenance start job factory is
                // registered whenever the maintenance plugin is loaded.
                spm.register(JobFactory.class, new MaintenanceStartJobFactory());
            }
        });

        //NotificationGroup
        spm.register(NotificationGroup.class, new NotificationGroup() {
            
            // This key names the error group; a notification joins a group by using the group's
            // key as its grouping key, as the warning notification further down does.
            @Nonnull
            @Override
            public String getExtensionName()
            {
                return "taskplanner.notification.error";
            }
            
            @Override
            public URL getIconURL()
            {
                // The leading slash makes this an absolute classpath path, and Class.getResource
                // returns null if the image is missing.
                return TaskPlannerServerPlugin.class.getResource("/com/inet/taskplanner/structure/taskplanner_error_256.png");
            }
            
            @Override
            public String getDisplayName()
            {
                // The title is read from the server side message bundle each time it is requested.
                return MSG.getMsg("taskplanner.notification.error.title");
            }
            
            @Override
            public LocalizedKey getParentGroup()
            {
                // The error, status and warning groups share this parent key and label, the
                // plugin.id message.
                return new LocalizedKey("taskplanner.notification", MSG.getMsg("plugin.id"));
            }
            
            @Override
            public boolean isDefaultActiveForWebnotifications()
            {
                // Error notifications are active for web notifications by default, while the
                // status group below is not.
                return true;
            }
            
            @Override
            public boolean canBeConfiguredByUser()
            {
                // Evaluated for the current caller, so only users holding the task planner
                // permission may configure this group.
                return SystemPermissionChecker.checkAccess(TaskPlanner.PERMISSION_TASKPLANNER);
            }
        });
        
        // The status group has the same parent, permission rule and layout as the error group, but
        // a different key, icon and title.
        spm.register(NotificationGroup.class, new NotificationGroup() {
            
            @Nonnull
            @Override
            public String getExtensionName()
            {
                return "taskplanner.notification.status";
            }
            
            @Override
            public URL getIconURL()
            {
                return TaskPlannerServerPlugin.class.getResource("/com/inet/taskplanner/structure/taskplanner_state_256.png");
            }
            
            @Override
            public String getDisplayName()
            {
                return MSG.getMsg("taskplanner.notification.status.title");
            }
            
            @Override
            public LocalizedKey getParentGroup()
            {
                return new LocalizedKey("taskplanner.notification", MSG.getMsg("plugin.id"));
            }
            
            @Override
            public boolean isDefaultActiveForWebnotifications()
            {
                // Status notifications start inactive for web notifications, unlike the error and
                // warning groups.
                return false;
            }
            
            @Override
            public boolean canBeConfiguredByUser()
            {
                return SystemPermissionChecker.checkAccess(TaskPlanner.PERMISSION_TASKPLANNER);
            }
        });

        // Registers the system tasks field and associates its key with the all users group type.
        spm.register(UserGroupField.class, TaskPlannerFields.SYSTEM_TASKS);
        spm.register(FieldAndGroupTypeAssociation.class,
                     new FieldAndGroupTypeAssociation(UsersAndGroups.GROUPTYPE_ALLUSERS,
                                                      new String[] {TaskPlannerFields.SYSTEM_TASKS.getKey()}));

        // Everything in this block relies on the users and groups manager: a deletion message, the
        // warning group and the listener for deactivated accounts.
        spm.runIfPluginLoaded("usersandgroupsmanager", new Executable() {

            @Override
            public void execute()
            {
                // Registered through the dynamic extension manager, unlike the other extensions,
                // which go through spm.
                DynamicExtensionManager.getInstance().register(UserDeletionMessageProvider.class,
                                                               new UserTaskDeletionMessage());

                //NotificationGroup which is dependent on a usersandgroups manager installation
                spm.register(NotificationGroup.class, new NotificationGroup() {
                    
                    @Nonnull
                    @Override
                    public String getExtensionName()
                    {
                        // Must match the grouping key set by the deactivation listener below,
                        // otherwise those warnings would not fall into this group.
                        return "taskplanner.notification.warning";
                    }
                    
                    @Override
                    public URL getIconURL()
                    {
                        return TaskPlannerServerPlugin.class.getResource("/com/inet/taskplanner/structure/taskplanner_warning_256.png");
                    }
                    
                    @Override
                    public String getDisplayName()
                    {
                        return MSG.getMsg("taskplanner.notification.warning.title");
                    }
                    
                    @Override
                    public LocalizedKey getParentGroup()
                    {
                        return new LocalizedKey("taskplanner.notification", MSG.getMsg("plugin.id"));
                    }
                    
                    @Override
                    public boolean isDefaultActiveForWebnotifications()
                    {
                        return true;
                    }
                    
                    @Override
                    public boolean canBeConfiguredByUser()
                    {
                        // Only administrators may configure the warning group, while the other two
                        // groups use the task planner permission.
                        return SystemPermissionChecker.isAdministrator();
                    }
                });
                
                // Reacts to a deactivated account by counting that user's tasks; if there are any,
                // a single critical warning goes to all administrators, and a user with no tasks
                // produces no notification.
                spm.register(UserEventListener.class, new UserEventAdapter() {
                    @Override
                    public void userAccountDeactivated( @Nonnull UserAccount userAccount )
                    {
                        // The count is the size of the task id list for the user's id; for example
                        // a user owning 3 tasks gives countTasks 3, which the message below
                        // receives as its argument.
                        int countTasks = TaskPlanner.getInstance().getUserTaskIDs(userAccount.getID()).size();
                        if (countTasks > 0) {
                            Notification notification = new Notification("", "");
                            notification.setGroupingKey("taskplanner.notification.warning");
                            // The user's id is used as the notification id, so deactivating the
                            // same user again produces the same id.
                            notification.setId(userAccount.getID());
                            // Evaluates to taskplanner/: substring(1) drops the leading slash and
                            // a trailing slash is then appended.
                            notification.setTargetUrl("/taskplanner".substring(1) + "/");
                            // The title includes the deactivated user's display name, and the
                            // message includes the task count.
                            notification.setTitle(MSG.getMsg("taskplanner.notification.task.userdeactivated.title", userAccount.getDisplayName()));
                            notification.setMessage(MSG.getMsg("taskplanner.notification.task.userdeactivated.message", countTasks));
                            notification.setCritical(true);
                            // Sent to every administrator instead of the deactivated user,
                            // matching the rule that only administrators may configure this group.
                            NotificationManager.getInstance().sendNotificationToAllAdministrators(notification);
                        }
                        
                        
                    }
                });

            }
        });

    }

    /**
     * Must run after registerExtension: if called first, webInterface, pluginServlet and
     * printResultActionFactory are still null and the calls below throw NullPointerException.
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        // The task notification listener is attached to the task planner before the services below
        // start.
        TaskPlanner.getInstance().registerEventListener(new TaskNotificationListener());

        //init running services
        webInterface.start();

        //servlet operations are only available with the servlet API
        if (ServerPluginManager.IS_SERVLET_API) {
            // Without the servlet API the servlet stays registered, but its service methods are
            // never registered.
            pluginServlet.registerServiceMethods();
        }

        // Initialises the print factory that registerExtension registered, passing it the plugin
        // manager.
        printResultActionFactory.init(spm);
    }

    /**
     * Resets the watcher registry first and then the task manager, so the registry is reset even
     * when the task manager fails.
     */
    @Override
    public void reset()
    {
        webInterface.reset();
        try {
            TaskManagerImpl.getInstance().reset();
        } catch (IllegalStateException e) {
            // An IllegalStateException from the task manager is logged only at debug level, so
            // reset still returns normally.
            LOGGER.debug(e);
        }
    }

    @Override
    public void restart()
    {

    }

}
