/*
 * Handles a request that replaces an existing task with a definition built from a JSON task
 * description, addressed by the task GUID and the edit token. handle delegates to editTask.
 * editTask checks three things in order: that an id was given, that a body was sent and that the
 * task exists. Each failure writes a not-found response, and only after all three pass does it
 * convert the body with TaskDescription.toTask and store it through the shared TaskPlannerForUsers
 * instance. A system request passes the same checks but stores nothing, and it still gets the id
 * back.
 */
package com.inet.taskplanner.webapi.handler.guid;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.annotation.Description;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.webapi.handler.ExecuteTaskHandler;
import com.inet.taskplanner.webapi.handler.guid.viewtask.TaskDescription;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The body type matches handle's TaskDescription parameter, and both GUID arguments match the task
 * id parameter and the returned id.
 */
@Description( description = "Edit an existing task planner task using a JSON description.",
              summary = "Edit an existing task" )
public class EditTaskHandler extends RequestHandler.WithParentPathToken<TaskDescription, GUID, GUID>
{

  /**
   * Create a new instance
   */
  public EditTaskHandler()
  {
    // The handler answers the single path token edit.
    super( new String[]{ "edit" } );
  }

  /**
   * Handles the edit task request. Edits an existing task using the provided task description.
   *
   * @param httpServletRequest the HTTP servlet request
   * @param httpServletResponse the HTTP servlet response
   * @param bodyContent the task description (content parsed from JSON body)
   * @param taskId the GUID of the task to edit
   * @param parameters the path parameters
   * @param isSystemRequest true if the request is a system request
   * @return the GUID of the edited task if successful, null otherwise
   * @throws IOException if an I/O error occurs
   */
  @Operation(summary = "Edit Task", description = "Edits an existing task identified by its GUID. The task is updated with the provided JSON body description.",
      requestBody = @RequestBody(
          description = "JSON body containing the updated task details.", required = true,
          content = @Content(schema = @Schema(implementation = TaskDescription.class))),
      responses = {
              @ApiResponse(responseCode = "200", description = "Task edited successfully",
                  content = @Content(schema = @Schema(implementation = GUID.class))),
              @ApiResponse(responseCode = "404", description = "Task not found or no content provided") })
  public GUID editTask( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
                        @Nullable TaskDescription bodyContent, @Nullable GUID taskId, List<String> parameters,
                        boolean isSystemRequest ) throws IOException
  {
    // This check comes first because without an id there is nothing to look up. The not-found
    // response carries the not-set message and null is returned instead of throwing.
    if( taskId == null )
    {
      ResponseWriter.notFound( httpServletResponse, TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.task.notSet" ) );
      return null;
    }
    // An absent body, or one that reports itself empty, is rejected before any lookup. So an edit
    // never reaches updateTask without content.
    if( bodyContent == null || bodyContent.isEmpty() )
    {
      // Unlike the other failure paths, this one both marks the response as not found and throws.
      // The caller therefore receives a ClientMessageException with the localized no-content
      // message.
      ResponseWriter.notFound( httpServletResponse );
      throw new ClientMessageException( TaskPlannerServerPlugin.MSG.getMsg( "noContentSet",
                                                                            TaskPlannerServerPlugin.MSG.getMsg( "noContentSet.execute" ) ) );
    }
    final TaskPlannerForUsers taskPlannerForUsers = TaskPlannerForUsers.getInstance();
    // The stored definition is fetched only to confirm the task exists. Its contents are not used,
    // because the update is built from the request body alone.
    final TaskDefinition taskDefinition = taskPlannerForUsers.getTaskDefinition( taskId );
    if( taskDefinition == null )
    {
      ResponseWriter.notFound( httpServletResponse, TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.task.notfound", taskId ) );
      return null;
    }

    // System requests skip conversion, update and touch but still answer with the id. For them the
    // call only confirms that the task exists.
    if( !isSystemRequest )
    {
      // The new definition comes entirely from the request body, not from a merge with the stored
      // task.
      TaskDefinition newTaskDefinition = TaskDescription.toTask( bodyContent );
      // An empty name is replaced by the localized default import name, so the stored task is
      // never left without a name.
      if( StringFunctions.isEmpty( newTaskDefinition.getName() ) )
      {
        newTaskDefinition.setName( TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.webapi.defaultImportName" ) );
      }
      // The update runs before touchTask, so the touch is only reached when updateTask returned
      // without throwing.
      taskPlannerForUsers.updateTask( taskId, newTaskDefinition );
      ExecuteTaskHandler.touchTask( taskId );
    }

    // The id is returned for both system and user requests. null is returned only on the two
    // not-found paths above.
    return taskId;
  }

  @Override
  public String getHelpPageKey()
  {
    // This key selects the help page for the edit endpoint.
    return "taskplanner-webapi.taskid.edit";
  }

  /**
   * Delegates to {@link #editTask(HttpServletRequest, HttpServletResponse, TaskDescription, GUID, List, boolean)}.
   */
  @Operation(summary = "Edit Task", description = "Edits an existing task identified by its GUID. The task is updated with the provided JSON body description.",
      requestBody = @RequestBody(
          description = "JSON body containing the updated task details.", required = true,
          content = @Content(schema = @Schema(implementation = TaskDescription.class))),
      responses = {
              @ApiResponse(responseCode = "200", description = "Task edited successfully",
                  content = @Content(schema = @Schema(implementation = GUID.class))),
              @ApiResponse(responseCode = "404", description = "Task not found or no content provided") })
  @Override
  public GUID handle( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
                      @Nullable TaskDescription bodyContent, @Nullable GUID taskId, List<String> parameters,
                      boolean isSystemRequest ) throws IOException
  {
    // All request handling goes through editTask, so the two methods share one set of checks.
    return editTask( httpServletRequest, httpServletResponse, bodyContent, taskId, parameters, isSystemRequest );
  }
}
