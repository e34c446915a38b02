/*
 * Imports tasks from a JSON request body that holds either one task object or an array of them,
 * and returns the ids of the stored tasks. The body is first read as a single TaskDescription; if
 * that throws, it is read again as an array. Each non-empty description goes through importTask,
 * which updates the task under its given id, adds it as a new task, or in validate-only mode only
 * works out an id. If nothing was imported, the response is marked not found and a client message
 * is thrown.
 */
package com.inet.taskplanner.webapi.handler;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.annotation.AlternativePathInfo;
import com.inet.plugin.webapi.api.annotation.PathInfo;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.webapi.handler.guid.viewtask.TaskDescription;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * RequestHandler for the task import, path "import"
 */
public class ImportTasksHandler extends RequestHandler<Void, List<GUID>>
{

  /**
   * Registers the handler under the single path segment "import". The annotation documents an
   * alternative path that carries a task id.
   */
  @AlternativePathInfo(pathInfo=@PathInfo(
      path = "/taskplanner/import/{taskId}",
      description = "Imports a single task from the provided JSON body. It updates the task defined by the path parameter.",
      summary = "Update single task."
  ),
      parameter=@Parameter(
          name = "taskId",
          description = "The GUID to import and update a specific, single task.",
          in = ParameterIn.PATH,
          schema = @Schema(implementation = GUID.class, example = "000aIG6b0IaRVqazNR3j6Jelg")
  ))
  public ImportTasksHandler()
  {
    super( new String[]{ "import" } );
  }

  @Operation(
        summary = "Import Tasks",
        description = "Imports a single task or multiple tasks from the provided JSON body. Returns the GUIDs of the imported tasks.",
        requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(
            description = "JSON body containing task details. Can be a single task object or an array of task objects.",
            required = true,
            content = @Content(
                schema = @Schema(oneOf = {TaskDescription.class, TaskDescription[].class})
            )
        ),
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Tasks imported successfully",
                content = @Content(
                    schema = @Schema(implementation = GUID[].class),
                    examples = {
                        @ExampleObject(name = "GUID", summary = "A Single GUID", value = "['b6nmv97sutmnvhtw8hen0yh7y']"),
                        @ExampleObject(name = "GUID List", summary = "A List of GUIDs", value = "['b6nmv97sutmnvhtw8hen0yh7y','b6nmv97sutmnvhtw8hen0yh7y']")
                    }
                )
            ),
            @ApiResponse(
                responseCode = "404",
                description = "No content provided or task not found"
            )
        }
    )
  public List<GUID> importTasks( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable Void content,
                         boolean validateOnly ) throws IOException
  {
    TaskPlannerForUsers planner = TaskPlannerForUsers.getInstance();

    List<GUID> ids = new ArrayList<>();

    try
    {
      // First attempt: the whole body as one object. An empty description imports nothing and does
      // not trigger the array attempt, so ids stays empty.
      TaskDescription task = jsonFromRequestWithType( request, TaskDescription.class );
      if( task != null && !task.isEmpty() )
      {
        // importTask runs inside this try, so a ClientMessageException, ClassCastException or
        // JsonException it throws is also caught below and leads to the array attempt.
        ids.add( importTask( planner, task, null, validateOnly ) );
      }
    }
    catch (ClientMessageException | ClassCastException | JsonException e)
    {
      try
      {
        // Second attempt: the body as an array. For example, [{...},{...}] yields two imports if
        // both entries are non-empty, while a null array leaves ids empty.
        TaskDescription[] arr = jsonFromRequestWithType( request, TaskDescription[].class );
        if( arr != null )
        {
          for( TaskDescription td : arr )
          {
            if( !td.isEmpty() )
            {
              ids.add( importTask( planner, td, null, validateOnly ) );
            }
          }
        }
      }
      catch (ClientMessageException | ClassCastException | JsonException e2)
      {
        // When both attempts fail, a ClientMessageException is preferred, the one from the
        // single-object attempt first, so its message reaches the client unchanged.
        if( e instanceof ClientMessageException )
        {
          throw e;
        }
        else if( e2 instanceof ClientMessageException )
        {
          throw e2;
        }

        // Other failures are only logged at debug level, the second message only when it differs
        // from the first. Control then falls through to the empty-result check below.
        String msgA = StringFunctions.getUserFriendlyErrorMessage( e );
        String msgB = StringFunctions.getUserFriendlyErrorMessage( e2 );

        TaskPlannerServerPlugin.LOGGER.debug( msgA );
        if( !msgA.equals( msgB ) )
        {
          TaskPlannerServerPlugin.LOGGER.debug( msgB );
        }
      }
    }

    // Reached when the body was empty, held only empty descriptions, or could not be parsed either
    // way. The not-found status is set on the response before the message exception is thrown.
    if( ids.isEmpty() )
    {
      ResponseWriter.notFound( response );
      throw new ClientMessageException( TaskPlannerServerPlugin.MSG.getMsg( "noContentSet",
          TaskPlannerServerPlugin.MSG.getMsg( "noContentSet.execute" ) ) );
    }

    return ids;
  }

  /**
   * Imports a single task.
   * 
   * @param planner the task planner interface to use
   * @param description the task to import
   * @param insertAsThisId if not null, this id will be used regardless of the ID in the JSON
   * @param validateOnly if we are just pretending to import or not
   * @return the task id
   */
  public static GUID importTask( @Nonnull TaskPlannerForUsers planner, @Nonnull TaskDescription description,
                                 @Nullable GUID insertAsThisId, boolean validateOnly )
  {
    // The id comes from insertAsThisId if given, else from the description, and may be null here.
    TaskDefinition task = TaskDescription.toTask( description );
    GUID id = insertAsThisId != null ? insertAsThisId : description.getTaskId();
    if( StringFunctions.isEmpty( task.getName() ) )
    {
      task.setName( TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.webapi.defaultImportName" ) );
    }
    // Three outcomes. Validate-only with no id returns a freshly generated GUID and stores
    // nothing. An id X calls updateTask(X, task) and returns X. No id calls addTask and returns
    // the id the planner assigns.
    if( validateOnly )
    {
      // nothing is stored, but always return an id
      return id != null ? id : GUID.generateNew();
    }
    else if( id != null )
    {
      planner.updateTask( id, task );
      return id;
    }
    else
    {
      return planner.addTask( task );
    }
  }

  @Override
  public String getHelpPageKey()
  {
    return "taskplanner-webapi.import";
  }

  @Operation(
        summary = "Import Tasks",
        description = "Imports a single task or multiple tasks from the provided JSON body. Returns the GUIDs of the imported tasks.",
        requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(
            description = "JSON body containing task details. Can be a single task object or an array of task objects.",
            required = true,
            content = @Content(
                schema = @Schema(oneOf = {TaskDescription.class, TaskDescription[].class})
            )
        ),
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Tasks imported successfully",
                content = @Content(
                    schema = @Schema(implementation = GUID[].class),
                    examples = {
                        @ExampleObject(name = "GUID", summary = "A Single GUID", value = "['b6nmv97sutmnvhtw8hen0yh7y']"),
                        @ExampleObject(name = "GUID List", summary = "A List of GUIDs", value = "['b6nmv97sutmnvhtw8hen0yh7y','b6nmv97sutmnvhtw8hen0yh7y']")
                    }
                )
            ),
            @ApiResponse(
                responseCode = "404",
                description = "No content provided or task not found"
            )
        }
    )
  @Override
  public List<GUID> handle(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                      @Nullable Void requestBody, boolean b) throws IOException
  {
    // The validate-only flag is handed through unchanged. The Void body is ignored because
    // importTasks reads the request itself.
    return importTasks( request, response, requestBody, b );
  }
}
