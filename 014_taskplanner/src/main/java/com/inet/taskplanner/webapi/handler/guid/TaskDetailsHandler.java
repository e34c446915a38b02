/*
 * Serves the details of one task addressed by a GUID, and hosts the handlers that activate,
 * deactivate, delete, execute and edit that task. The constructor wires each action handler to a
 * method reference on the TaskPlannerForUsers instance fetched at that moment, and adds a separate
 * handler for edits, which need a body. handle delegates to viewTask. viewTask needs both the
 * task's stored definition and its execution record, touches the task, and combines both into a
 * TaskDescription for the JSON response.
 */
package com.inet.taskplanner.webapi.handler.guid;

import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.annotation.Description;
import com.inet.plugin.webapi.api.handler.RequestHandlerWithGUIDPathToken;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.webapi.handler.ExecuteTaskHandler;
import com.inet.taskplanner.webapi.handler.guid.viewtask.TaskDescription;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Show task information.
 */
@Description( description = "Show the task description for the selected task planner task.",
              summary = "Show task details" )
public class TaskDetailsHandler extends RequestHandlerWithGUIDPathToken<Void, TaskDescription>
{
  /**
   * Create a new instance
   */
  public TaskDetailsHandler()
  {
    // The handler is registered under the path token task.
    super( new String[]{ "task" } );
    // The method references below are bound to this instance now. Later action requests therefore
    // act on the instance that was current at construction.
    final TaskPlannerForUsers taskPlannerForUsers = TaskPlannerForUsers.getInstance();
    // Each TaskActionHandler rejects a missing id or an unknown task with not-found. For
    // non-system requests it then runs its consumer and touches the task.
    registerRequestHandler( new TaskActionHandler( "activate", "taskplanner-webapi.taskid.activation", taskPlannerForUsers::activateTask ) );
    registerRequestHandler( new TaskActionHandler( "deactivate", "taskplanner-webapi.taskid.deactivation", taskPlannerForUsers::deactivateTask ) );
    // Deleting maps to removeTask and follows the same checks as the other actions.
    registerRequestHandler( new TaskActionHandler( "delete", "taskplanner-webapi.taskid.delete", taskPlannerForUsers::removeTask ) );
    registerRequestHandler( new TaskActionHandler( "execute", "taskplanner-webapi.taskid.execute", taskPlannerForUsers::executeTask ) );
    // Editing needs a TaskDescription body, so it uses its own handler instead of the body-less
    // TaskActionHandler.
    registerRequestHandler( new EditTaskHandler() );
  }

  /**
   * Handles the given task id. Retrieves and returns the task details if the task exists.
   *
   * @param httpServletRequest access to the http request data
   * @param httpServletResponse access to the http response data
   * @param bodyContent all data related to the task from the body
   * @param taskId a task id
   * @param isSystemRequest true, if the request is done by system
   * @return the task description, or null if not found
   * @throws IOException if an IO error occurred
   */
  @Operation(summary = "View Task Details",
      description = "Provides detailed information about a specific task identified by its GUID.",
      responses = {
          @ApiResponse(responseCode = "200", description = "Task details retrieved successfully",
              content = @Content(schema = @Schema(implementation = TaskDescription.class),
                  examples = @ExampleObject(
                      name = "Task Description",
                      summary = "A detailed description of a task",
                      value = "{\"id\":\"b6nmv97sutmnvhtw8hen0yh7y\",\"name\":\"Sample Task\",\"description\":\"This is a sample task.\"}"
                  ))),
          @ApiResponse(responseCode = "404", description = "The task id was not given or not found")
      })
  @ApiResponse(responseCode = "404", description = "The task id was not given or not found")
  public TaskDescription viewTask( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
                                   @Nullable Void bodyContent, @Nullable GUID taskId, boolean isSystemRequest ) throws IOException
  {
    // A missing id gives a plain not-found with no message, unlike the sub-handlers, which include
    // the localized not-set text.
    if( taskId == null )
    {
      ResponseWriter.notFound( httpServletResponse );
      return null;
    }

    final TaskPlannerForUsers taskPlannerForUsers = TaskPlannerForUsers.getInstance();
    final TaskDefinition taskDefinition = taskPlannerForUsers.getTaskDefinition( taskId );
    // Both lookups run before either is checked. A task that has a definition but no execution
    // record is still reported as not found.
    final TaskExecution taskExecution = taskPlannerForUsers.getTaskExecution( taskId );
    if( taskDefinition == null || taskExecution == null )
    {
      ResponseWriter.notFound( httpServletResponse );
      return null;
    }

    // This line is reached only on success. isSystemRequest is never consulted here, so system
    // requests touch the task too.
    ExecuteTaskHandler.touchTask( taskId );
    // The response combines the stored definition with its execution record.
    return TaskDescription.from( taskDefinition, taskExecution );
  }

  @Override
  public String getHelpPageKey()
  {
    // This key selects the help page for the task details endpoint.
    return "taskplanner-webapi.taskid";
  }

  /**
   * Delegates to {@link #viewTask(HttpServletRequest, HttpServletResponse, Void, GUID, boolean)}.
   */
  @Operation(summary = "View Task Details",
      description = "Provides detailed information about a specific task identified by its GUID.",
      responses = {
          @ApiResponse(responseCode = "200", description = "Task details retrieved successfully",
              content = @Content(schema = @Schema(implementation = TaskDescription.class),
                  examples = @ExampleObject(
                      name = "Task Description",
                      summary = "A detailed description of a task",
                      value = "{\"id\":\"b6nmv97sutmnvhtw8hen0yh7y\",\"name\":\"Sample Task\",\"description\":\"This is a sample task.\"}"
                  ))),
          @ApiResponse(responseCode = "404", description = "The task id was not given or not found")
      })
  @ApiResponse(responseCode = "404", description = "The task id was not given or not found")
  @Override
  public TaskDescription handle( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
                                 @Nullable Void bodyContent, @Nullable GUID taskId, boolean isSystemRequest ) throws IOException
  {
    // All handling goes through viewTask, which keeps the checks in one place.
    return viewTask( httpServletRequest, httpServletResponse, bodyContent, taskId, isSystemRequest );
  }

}
