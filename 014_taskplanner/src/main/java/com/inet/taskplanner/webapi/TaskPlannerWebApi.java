/*
 * Exposes the task planner through the WebAPI under the extension name "taskplanner". The
 * constructor wires up the routing: a TaskIdHandler takes requests that address a single task by
 * its GUID, and the other handlers are registered alongside it. Every request needs the same task
 * planner permission. The display name and description are read from the "taskplanner" plugin
 * description in the locale of the current thread's client.
 */
package com.inet.taskplanner.webapi;

import com.inet.http.servlet.ClientLocale;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.webapi.handler.ExecuteTaskHandler;
import com.inet.taskplanner.webapi.handler.ExportTasksHandler;
import com.inet.taskplanner.webapi.handler.ImportTasksHandler;
import com.inet.taskplanner.webapi.handler.ListTasksHandler;
import com.inet.taskplanner.webapi.handler.guid.TaskIdHandler;

import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

/**
 * The WebAPI for this plugin
 */
public class TaskPlannerWebApi extends WebAPIExtension
{
  /**
   * Create the WebAPI extension
   */
  public TaskPlannerWebApi()
  {
    super();
    // As the generic handler, TaskIdHandler gets paths that begin with its "task" token and a
    // GUID, such as task/{id}/execute.
    setGenericRequestHandler(new TaskIdHandler());
    registerRequestHandler(new ExecuteTaskHandler());
    // The list and export handlers are each registered twice, and the two instances differ only in
    // the boolean passed to their constructors.
    registerRequestHandler(new ListTasksHandler(false));
    registerRequestHandler(new ListTasksHandler(true));
    registerRequestHandler(new ExportTasksHandler(false));
    registerRequestHandler(new ExportTasksHandler(true));
    registerRequestHandler(new ImportTasksHandler());
  }

  /**
   * name of this extension
   */
  @Override
  @Nonnull
  public String getExtensionName()
  {
    return "taskplanner";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Permission getRequiredPermission( @Nullable HttpServletRequest request,
                                           @Nullable List<String> parameterPath )
  {
    // Both arguments are ignored, so the result is the same for every request and path, including
    // null ones.
    return TaskPlanner.PERMISSION_TASKPLANNER;
  }

  /**
   * The key of the needed documentation page
   */
  @Override
  public String getHelpPageKey()
  {
    return "taskplanner-webapi";
  }

  /**
   * The url of the icon
   */
  @Override
  public URL getIconURL()
  {
    // The path is absolute from the classpath root, and Class.getResource returns null if the
    // image is not on the classpath.
    return getClass().getResource( "/com/inet/taskplanner/structure/taskplanner_32.png" );
  }

  /**
   * Get the name of this extension
   */
  @Override
  public String extensionDisplayName()
  {
    // The name is looked up on each call rather than cached, so it follows the locale that
    // ClientLocale holds for the current request thread.
    return ServerPluginManager.getInstance()
                              .getPluginDescription( "taskplanner" )
                              .getDisplayName( "id", ClientLocale.getThreadLocale() );
  }

  /**
   * Get the description of this extension
   */
  @Override
  public String extensionDescription()
  {
    return ServerPluginManager.getInstance()
                              .getPluginDescription( "taskplanner" )
                              .getDescription( ClientLocale.getThreadLocale() );
  }

}
