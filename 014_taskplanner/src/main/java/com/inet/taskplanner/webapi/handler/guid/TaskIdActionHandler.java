/*
 * Runs one action, given as a Consumer, on an existing task that is addressed by GUID below a
 * parent path token. The constructor binds one sub-path token, such as "delete", to a help key and
 * the Consumer. handle passes each request to processTask, which answers not found and returns
 * null when the GUID is absent or no task definition exists for it. Otherwise it calls the
 * Consumer unless this is a dry run, and returns the GUID.
 */
package com.inet.taskplanner.webapi.handler.guid;

import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Perform an action for an existing task
 */
public class TaskIdActionHandler extends RequestHandler.WithParentPathToken<Void, GUID, GUID>
{

  private final String helpPageKey;

  private final Consumer<GUID> action;

  public TaskIdActionHandler( String action, String helpKey, Consumer<GUID> tasksAction )
  {
    // The single action name is the only sub-path token this handler matches, for example
    // "activate" for task/{id}/activate.
    super( new String[] { action } );
    this.helpPageKey = helpKey;
    this.action = tasksAction;
  }

  public GUID processTask( HttpServletRequest request,
                         HttpServletResponse response,
                         @Nullable Void request2,
                         @Nullable GUID guid,
                         List<String> tokens,
                         boolean dryRun ) throws IOException
  {
    if( guid == null )
    {
      ResponseWriter.notFound( response, TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.task.notSet" ) );
      return null;
    }
    TaskPlannerForUsers taskPlanner = TaskPlannerForUsers.getInstance();
    // Checking the definition first means the Consumer is only ever called with ids of tasks that
    // exist.
    if( taskPlanner.getTaskDefinition( guid ) == null )
    {
      ResponseWriter.notFound( response, TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.task.notfound", guid ) );
      return null;
    }
    // A dry run still validates the id and returns it, but leaves the task unchanged.
    if( !dryRun )
    {
      action.accept( guid );
    }
    return guid;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getHelpPageKey()
  {
    return helpPageKey;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GUID handle( HttpServletRequest request,
                      HttpServletResponse response,
                      @Nullable Void request2,
                      @Nullable GUID guid,
                      List<String> path,
                      boolean dryRun ) throws IOException
  {
    return processTask( request, response, request2, guid, path, dryRun );
  }

}
