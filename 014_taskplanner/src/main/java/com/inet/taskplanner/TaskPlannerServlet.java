/*
 * Serves the task planner Angular client under the module's PATH and registers its service
 * handlers. GET requests for a path ending in ".html" are answered with that static file from the
 * client resources next to this class. Every other GET gets the module template built from
 * taskplanner.html, with the module name, PWA settings and the module's scripts. The list of
 * service handlers in registerServiceMethods decides which backend actions the client can call.
 */
package com.inet.taskplanner;

import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.taskplanner.server.webinterface.handler.ActivateTaskHandler;
import com.inet.taskplanner.server.webinterface.handler.CancelTaskHandler;
import com.inet.taskplanner.server.webinterface.handler.CreateTaskWithTemplateHandler;
import com.inet.taskplanner.server.webinterface.handler.DeleteTaskHandler;
import com.inet.taskplanner.server.webinterface.handler.ExecuteTaskHandler;
import com.inet.taskplanner.server.webinterface.handler.GroupsHandler;
import com.inet.taskplanner.server.webinterface.handler.LoadFieldsHandler;
import com.inet.taskplanner.server.webinterface.handler.SaveTaskHandler;
import com.inet.taskplanner.server.webinterface.handler.SelectInputHandler;
import com.inet.taskplanner.server.webinterface.handler.TaskDetailsHandler;
import com.inet.taskplanner.server.webinterface.handler.TaskIconHandler;
import com.inet.taskplanner.server.webinterface.handler.UpdateSettingsHandler;
import com.inet.taskplanner.server.webinterface.handler.ValidateSettingsHandler;
import com.inet.taskplanner.server.webinterface.handler.ViewOptionsHandler;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;

/**
 * Servlet for the Tasks AngularJS module
 */
public class TaskPlannerServlet extends AngularApplicationServlet
{

    /**
     * Default constructor
     */
    public TaskPlannerServlet()
    {
        // Mounting the servlet at TaskPlannerModule.PATH keeps it on the same path as the module
        // and notification links.
        super( TaskPlannerModule.PATH );
    }

    /**
     * Registers all service methods of this module
     */
    public void registerServiceMethods()
    {
        // Registers 14 handler objects, one per client action such as saving, deleting,
        // activating, executing or cancelling tasks.
        addServiceMethod( new TaskIconHandler() );
        addServiceMethod( new TaskDetailsHandler() );
        addServiceMethod( new ValidateSettingsHandler() );
        addServiceMethod( new UpdateSettingsHandler() );
        addServiceMethod( new SaveTaskHandler() );
        addServiceMethod( new CreateTaskWithTemplateHandler() );
        addServiceMethod( new DeleteTaskHandler() );
        addServiceMethod( new ActivateTaskHandler() );
        addServiceMethod( new ExecuteTaskHandler() );
        addServiceMethod( new ViewOptionsHandler() );
        addServiceMethod( new LoadFieldsHandler() );
        addServiceMethod( new CancelTaskHandler() );
        addServiceMethod( new SelectInputHandler() );
        addServiceMethod( new GroupsHandler() );
    }

    @Override
    public void handleGet( HttpServletRequest request,
                           HttpServletResponse response,
                           String path,
                           HashMap<String, String> additionalData ) throws IOException
    {
        // Only the trimmed path is checked for the suffix, so "edit.html " also counts; the
        // resource is looked up with the path as given, relative to this class, as
        // "client/edit.html ".
        if( path != null && path.trim().endsWith( ".html" ) )
        {
            AngularContentService.serveStaticContent( request, response, getClass().getResource( "client/" + path ),
                                                      additionalData, getPath(), false );
            return;
        }
        // Any path not ending in ".html", and a null path, fall through to the main template page.
        ModuleMetaData moduleMetaData = new ModuleMetaData( getPath(), getClass().getResource( "client/taskplanner.html" ) );
        moduleMetaData.setName( TaskPlannerServerPlugin.MSG.getMsg( "taskplannerModuleName" ) );
        moduleMetaData.setPWAEnabled( true );
        moduleMetaData.setShowPwaPrompt( true );
        moduleMetaData.addJsPath( "taskplanner.js" );
        moduleMetaData.addJsPath( "taskplanner.extras.js" );
        // The prompt dialog script is added only when the plugin with id "promptdialog" is loaded,
        // so the page still loads without that plugin.
        if( ServerPluginManager.getInstance().isPluginLoaded( "promptdialog" ) )
        {
            moduleMetaData.addJsPath( "promptdialog-core.js" );
        }

        // A null third argument is passed to serveTemplate alongside the metadata built above.
        AngularContentService.serveTemplate( request, response, null, moduleMetaData );
    }

}
