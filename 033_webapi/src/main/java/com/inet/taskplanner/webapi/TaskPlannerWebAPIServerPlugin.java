/*
 * Plugs a task planner web API into the server: it declares the plugin's metadata and a
 * permission, and keeps one servlet object for its lifetime. When its extensions are registered,
 * that servlet is given its handlers and then registered with the plugin manager as a
 * PluginServlet. At init, the servlet is also given a help page patcher built from the manager's
 * HelpAdminBackdoor, so both callbacks fill the same servlet instance.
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
import com.inet.taskplanner.webapi.handlers.d;
import com.inet.taskplanner.webapi.handlers.e;
import com.inet.taskplanner.webapi.handlers.f;
import com.inet.taskplanner.webapi.handlers.g;

/**
 * WebAPI plugin.
 */
@PluginInfo(id = "taskplanner.webapi",
        dependencies = "taskplanner",
        optionalDependencies = "help",
        packages = "com.inet.taskplanner.webapi",
        group = "interfaces",
        flags = "optional",
        permissions = "taskplanner.webapi",
        description = "HTTP-based web interface for selected features of the taskplanner.",
        description_de = "HTTP-basierte Web-Schnittstelle für ausgewählte Funktionen der Aufgabenplanung",
        icon = "com/inet/taskplanner/webapi/structure/taskplanner_interface_48.png",
        version = "4.1")
public class TaskPlannerWebAPIServerPlugin implements ServerPlugin
{

    /**
     * Permission to allow web API access.
     */
    public static final Permission PERMISSION_TASKPLANNER_WEBAPI =
                                                                 SystemPermissionManager.add("taskplanner.webapi",
                                                                                             "administration",
                                                                                             "taskplanner",
                                                                                             6790,
                                                                                             true,
                                                                                             TaskPlannerWebAPIServerPlugin.class);

    /**
     * Logger.
     */
    public static final Logger LOGGER = LogManager.getLogger("Task Planner");

    /**
     * i18n messages.
     */
    public static final I18nMessages MSG =
                                         new I18nMessages("com.inet.taskplanner.webapi.structure.i18n.ConfigStructure",
                                                          TaskPlannerWebAPIServerPlugin.class);

    /**
     * Created once with the plugin and shared by registerExtension and init, so the handlers and
     * the patcher end up on one servlet.
     */
    private final com.inet.taskplanner.webapi.c servlet = new com.inet.taskplanner.webapi.c();

    @Override
    public void registerHelp(HelpProviderContainer container)
    {
        // Help pages are added under the "taskplanner" id and guarded by the same permission that
        // grants web API access.
        container.add(new HelpProviderImpl("taskplanner", 9105, PERMISSION_TASKPLANNER_WEBAPI)
        {
        });
    }

    @Override
    public void registerExtension(ServerPluginManager spm)
    {
        // One object is passed through b and the seven that follow through a, all before the
        // servlet is handed to the manager.
        servlet.b(new com.inet.taskplanner.webapi.handlers.viewtask.a());
        servlet.a(new com.inet.taskplanner.webapi.handlers.a());
        servlet.a(new com.inet.taskplanner.webapi.handlers.b());
        servlet.a(new com.inet.taskplanner.webapi.handlers.c());
        servlet.a(new d());
        servlet.a(new g());
        servlet.a(new e());
        servlet.a(new f());
        // Registration comes after every handler is added, so the servlet the manager receives
        // already holds all eight objects.
        spm.register(PluginServlet.class, servlet);
    }

    @Override
    public void init(ServerPluginManager spm)
    {
		// The HelpAdminBackdoor is looked up from the plugin manager rather than created here, and
		// it is the only input to the patcher.
		HelpAdminBackdoor instance = spm.getSingleInstance(HelpAdminBackdoor.class);

		HelpPageContentPatcher patcher = new HelpPageContentPatcher(instance);

        servlet.a(patcher);
    }

    /**
     * Nothing is cleared here or in restart, so the servlet keeps its handlers and patcher.
     */
    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
    }

}
