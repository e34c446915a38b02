/*
 * Builds one TaskPlannerServlet and wires it into the plugin manager. The constructor creates the
 * servlet. registerExtension installs the task info handler and the seven named handlers, then
 * publishes the servlet as a PluginServlet. init adds the help page patcher, and registerHelp adds
 * a help provider gated by the same web API permission the servlet checks in service.
 */
package com.inet.taskplanner.webapi;

import com.inet.classloader.I18nMessages;
import com.inet.help.api.HelpPageContentPatcher;
import com.inet.http.PluginServlet;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpAdminBackdoor;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.taskplanner.webapi.handlers.ActivateHandler;
import com.inet.taskplanner.webapi.handlers.DeactivateHandler;
import com.inet.taskplanner.webapi.handlers.DeleteHandler;
import com.inet.taskplanner.webapi.handlers.ExecuteHandler;
import com.inet.taskplanner.webapi.handlers.ExportHandler;
import com.inet.taskplanner.webapi.handlers.ImportHandler;
import com.inet.taskplanner.webapi.handlers.ListHandler;
import com.inet.taskplanner.webapi.handlers.viewtask.ViewTaskHandler;

/**
 * Server plugin providing an HTTP based web API for the task planner.
 */
@PluginInfo(id = "taskplanner.webapi", dependencies = "taskplanner", optionalDependencies = "help", packages = "com.inet.taskplanner.webapi", group = "interfaces", flags = "optional", permissions = "taskplanner.webapi", description = "HTTP-based web interface for selected features of the taskplanner.", description_de = "HTTP-basierte Web-Schnittstelle für ausgewählte Funktionen der Aufgabenplanung", icon = "com/inet/taskplanner/webapi/structure/taskplanner_interface_48.png", version = "5.0")
public class TaskPlannerWebAPIServerPlugin implements ServerPlugin
{
    /**
     * Permission required to access the task planner web API.
     */
    public static final Permission PERMISSION_TASKPLANNER_WEBAPI =
            SystemPermissionManager.add("taskplanner.webapi", "administration", "taskplanner", 6790, true,
                                        TaskPlannerWebAPIServerPlugin.class);

    /** Shared logger for the plugin **/
    public static final Logger LOGGER = LogManager.getLogger("Task Planner");

    /** Shared message manager for the plugin **/
    public static final I18nMessages MSG =
            new I18nMessages("com.inet.taskplanner.webapi.structure.i18n.ConfigStructure", TaskPlannerWebAPIServerPlugin.class);


    /**
     * The one servlet instance shared by registerExtension and init; it holds the handler map that
     * dispatch routes by.
     */
    private final TaskPlannerServlet servlet;

    /**
     * Creates the servlet instance. It gets configured via its {@code register} and {@code setter} methods during
     * plugin initialization.
     */
    public TaskPlannerWebAPIServerPlugin()
    {
        // Creating the servlet here lets registerExtension and init configure the same instance,
        // whichever of them runs first.
        this.servlet = new TaskPlannerServlet();
    }

    /** {@inheritDoc} */
    @Override
    public void registerHelp(HelpProviderContainer helpContainer)
    {
        // The help provider needs PERMISSION_TASKPLANNER_WEBAPI, the same permission the servlet
        // requires for every request.
        HelpProviderImpl helpProvider = new HelpProviderImpl("taskplanner", 9105,
                PERMISSION_TASKPLANNER_WEBAPI)
        {
        };
        helpContainer.add(helpProvider, new String[0]);
    }

    /** {@inheritDoc} */
    @Override
    public void registerExtension(ServerPluginManager manager)
    {
        // This handler serves a bare '/taskID' path; setTaskInfoHandler throws
        // IllegalArgumentException unless its access is IS_REQUIRED.
        servlet.setTaskInfoHandler(new ViewTaskHandler());
        // registerHandler throws on a duplicate name, so calling registerExtension a second time
        // on this plugin fails at this line because 'activate' is already in the map.
        servlet.registerHandler(new ActivateHandler());
        servlet.registerHandler(new DeactivateHandler());
        servlet.registerHandler(new DeleteHandler());
        servlet.registerHandler(new ExecuteHandler());
        // The seven names (activate, deactivate, delete, execute, list, export, import) are all
        // shorter than 25 characters, so dispatch reads them as handler keys and not as task IDs.
        servlet.registerHandler(new ListHandler());
        servlet.registerHandler(new ExportHandler());
        servlet.registerHandler(new ImportHandler());
        // All handlers are registered before the servlet is published, so it never serves requests
        // with an incomplete handler map.
        manager.register(PluginServlet.class, servlet);
    }

    /** {@inheritDoc} */
    @Override
    public void init(ServerPluginManager manager)
    {
        // The patcher is only used for root-path requests; until init has run, helpPatcher stays
        // null and the index page shows the "help.notAvailable" message.
        HelpAdminBackdoor backdoor = manager.getSingleInstance(HelpAdminBackdoor.class);
        HelpPageContentPatcher helpPatcher = new HelpPageContentPatcher(backdoor);
        // setHelpPatcher rejects null, but the patcher built on the line above is never null.
        servlet.setHelpPatcher(helpPatcher);
    }

    /** {@inheritDoc} */
    @Override
    public void restart()
    {
        /* empty implementation; no resources held to get cleaned up */
    }

    /** {@inheritDoc} */
    @Override
    public void reset()
    {
        /* empty implementation; no resources held to get cleaned up */
    }
}
