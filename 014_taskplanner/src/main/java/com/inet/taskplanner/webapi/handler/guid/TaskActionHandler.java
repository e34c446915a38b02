package com.inet.taskplanner.webapi.handler.guid;

import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.webapi.handler.ExecuteTaskHandler;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * The {@link RequestHandler} that performs actions on a task.
 */
public class TaskActionHandler extends RequestHandler.WithParentPathToken<Void, GUID, GUID>
{
  /** Name of the Help page */
  private final String helpPageKey;

  /** The action, taking the target task id */
  private final Consumer<GUID> action;

  /**
   * Create a new {@link TaskActionHandler}
   * 
   * @param pathToken The path token, further content is passed to {@link #applyToTask(HttpServletRequest, HttpServletResponse, Void, GUID, List, boolean)}
   * @param helpPageKey The name of the help page
   * @param action the action, taking the target task id
   */
  public TaskActionHandler( String pathToken, String helpPageKey, Consumer<GUID> action )
  {
    // The path token is the single segment after the task id, for example "activate" or "delete".
    super( new String[]{ pathToken } );
    this.helpPageKey = helpPageKey;
    // The action receives only the task id. It runs only for non-system requests and only after
    // the task was found.
    this.action = action;
  }

  /**
   * Handles the given task id
   *
   * @param httpServletRequest access to the http request data
   * @param httpServletResponse access to the http response data
   * @param bodyContent all data related to the task from the body
   * @param taskId a task id
   * @param parameters access to the not handled paths elements parents to the request
   * @param isSystemRequest true, if the request is done by system
   * @return the task id, or null if not valid
   * @throws IOException if an IO error occurred
   */
  @Operation(summary = "Handle Task by ID",
      description = "Handles operations on a task identified by its GUID.",
      responses = {
          @ApiResponse(responseCode = "200", description = "Operation on task completed successfully"),
          @ApiResponse(responseCode = "404", description = "Task ID not found or invalid request")
      })
  public GUID applyToTask( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
                           @Nullable Void bodyContent, @Nullable GUID taskId, List<String> parameters,
                           boolean isSystemRequest ) throws IOException
  {
    // A request without a task id gets a 404 with a message and null, and the action is never run.
    if( taskId == null )
    {
      ResponseWriter.notFound( httpServletResponse, TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.task.notSet" ) );
      return null;
    }

    final TaskPlannerForUsers taskPlannerForUsers = TaskPlannerForUsers.getInstance();
    final TaskDefinition taskDefinition = taskPlannerForUsers.getTaskDefinition( taskId );
    // An unknown id gives a 404, so the action is never called for a task that does not exist.
    if( taskDefinition == null )
    {
      ResponseWriter.notFound( httpServletResponse, TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.task.notfound", taskId ) );
      return null;
    }

    // System requests only check that the task exists; the action and touchTask are skipped.
    if( !isSystemRequest )
    {
      action.accept( taskId );
      // This is reached only if the action returned normally. For the delete handler it runs after
      // removeTask.
      ExecuteTaskHandler.touchTask( taskId );
    }

    return taskId;
  }

  @Override
  public String getHelpPageKey()
  {
    // The key comes from the constructor, so every registered action has its own help page.
    return helpPageKey;
  }

  /**
   * Delegates to {@link #applyToTask(HttpServletRequest, HttpServletResponse, Void, GUID, List, boolean)}.
   */
  @Operation(summary = "Handle Task by ID",
      description = "Handles operations on a task identified by its GUID.",
      responses = {
          @ApiResponse(responseCode = "200", description = "Operation on task completed successfully"),
          @ApiResponse(responseCode = "404", description = "Task ID not found or invalid request")
      })
  @Override
  public GUID handle( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
                      @Nullable Void bodyContent, @Nullable GUID taskId, List<String> parameters,
                      boolean isSystemRequest ) throws IOException
  {
    return applyToTask( httpServletRequest, httpServletResponse, bodyContent, taskId, parameters, isSystemRequest );
  }
}
