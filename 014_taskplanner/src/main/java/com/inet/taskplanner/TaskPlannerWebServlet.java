/*
 * Serves the task planner's Angular web module from the module path. The constructor stores the
 * websocket handler, and init registers eleven service methods for the client to call, passing
 * that handler only to the run-task method. handleGet answers a GET in one of two ways: it returns
 * a static HTML fragment, or it returns the application shell page together with its scripts.
 */
package com.inet.taskplanner;

import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.taskplanner.server.webinterface.TaskPlannerWebSocketHandler;
import com.inet.taskplanner.server.webinterface.handler.AddTaskServiceMethod;
import com.inet.taskplanner.server.webinterface.handler.DeleteTaskServiceMethod;
import com.inet.taskplanner.server.webinterface.handler.EditTaskServiceMethod;
import com.inet.taskplanner.server.webinterface.handler.GetErrorsServiceMethod;
import com.inet.taskplanner.server.webinterface.handler.GetFutureServiceMethod;
import com.inet.taskplanner.server.webinterface.handler.GetHistoryServiceMethod;
import com.inet.taskplanner.server.webinterface.handler.GetProgressServiceMethod;
import com.inet.taskplanner.server.webinterface.handler.GetSeriesImageServiceMethod;
import com.inet.taskplanner.server.webinterface.handler.GetTaskStatusServiceMethod;
import com.inet.taskplanner.server.webinterface.handler.PauseTaskServiceMethod;
import com.inet.taskplanner.server.webinterface.handler.RunTaskServiceMethod;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The {@link AngularApplicationServlet} to support angular with the taskplanner flow.
 */
public class TaskPlannerWebServlet extends AngularApplicationServlet
{

    /**
     * Kept only so that init can hand it to RunTaskServiceMethod; no other registered method
     * receives it.
     */
    private TaskPlannerWebSocketHandler webInterface;

    /**
     * Creates a new instance
     * @param webInterface for updates
     */
    public TaskPlannerWebServlet( TaskPlannerWebSocketHandler webInterface )
    {
        // The module path given here is what getPath returns later, both as the serving path and
        // in the shell page metadata.
        super( TaskPlannerModule.PATH );
        this.webInterface = webInterface;
    }

    /**
     * initialize the service methods
     */
    public void init()
    {
        // Each call registers one handler instance with the base servlet, so calling init twice
        // would register every method a second time.
        addServiceMethod( new GetErrorsServiceMethod() );
        addServiceMethod( new GetTaskStatusServiceMethod() );
        addServiceMethod( new GetHistoryServiceMethod() );
        addServiceMethod( new GetFutureServiceMethod() );
        addServiceMethod( new GetSeriesImageServiceMethod() );
        addServiceMethod( new GetProgressServiceMethod() );
        addServiceMethod( new AddTaskServiceMethod() );
        addServiceMethod( new DeleteTaskServiceMethod() );
        addServiceMethod( new RunTaskServiceMethod( webInterface ) );
        addServiceMethod( new PauseTaskServiceMethod() );
        addServiceMethod( new EditTaskServiceMethod() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleGet( HttpServletRequest req, HttpServletResponse response, String pathInfo,
                           HashMap<String, String> urlParameters ) throws IOException
    {
        // The trim applies only to this test, and the untrimmed pathInfo is used in the resource
        // name below. A null path or any path not ending in .html falls through to the shell page.
        if( pathInfo != null && pathInfo.trim().endsWith( ".html" ) )
        {
            // The resource is resolved relative to this class's package under client/, so a
            // pathInfo of edit.html looks up client/edit.html beside this class.
            AngularContentService.serveStaticContent( req, response, getClass().getResource("client/" + pathInfo), urlParameters, getPath(), false);
        }
        else
        {
            // Builds the shell page from client/taskplanner.html with a localized module name and
            // both application scripts, then serves it as a template with null in the third
            // argument.
            ModuleMetaData metaData = new ModuleMetaData(getPath(), getClass().getResource("client/taskplanner.html"));
            metaData.setName( TaskPlannerServerPlugin.MSG.getMsg( "taskplannerModuleName" ) );
            metaData.addJsPath(TaskPlannerServerPlugin.TASKPLANNER_APP_JS );
            metaData.addJsPath( TaskPlannerServerPlugin.TASKPLANNER_APP_EXTRAS_JS );
            AngularContentService.serveTemplate( req, response, null, metaData);
        }
    }

}
