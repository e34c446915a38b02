/*
 * Returns the short descriptions of tasks, either the caller's own or, for the instance created
 * with includeAll, every task the planner lists, sorted by id. A request carrying any query
 * parameter is answered with not found. Listing a task also touches its entry in the execute
 * handler's cache, so tasks run through the execute path stay stored while they keep appearing in
 * listings.
 */
package com.inet.taskplanner.webapi.handler;

import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.annotation.Description;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.server.internalapi.TaskShortDescription;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * RequestHandler for the task list, paths "list" and "list/all"
 */
@Description(description = "List tasks that belong to the user. May also be called with an /all parameter to show all tasks, if the user has the appropriate permissions", summary = "List tasks of the user")
public class ListTasksHandler extends RequestHandler<Void, List<TaskShortDescription>>
{

  /**
   * The two path arrays are shared constants; the constructor picks one, giving "list" or
   * "list/all".
   */
  private static final String[] defaultPath = new String[]{ "list" };

  private static final String[] allPath = new String[]{ "list", "all" };

  /**
   * Set once by the constructor and passed on to fetchTasks.
   */
  private boolean includeAll;

  /**
   * @param includeAll whether all tasks are listed instead of only the user's own tasks
   */
  public ListTasksHandler( boolean includeAll )
  {
    super( includeAll ? allPath : defaultPath );
    this.includeAll = includeAll;
  }

  @Operation(
        summary = "List Tasks",
        description = "Lists tasks that belong to the user. May also list all tasks if the user has the appropriate permissions.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Tasks listed successfully",
                content = @Content(
                    schema = @Schema(implementation = TaskShortDescription[].class),
                    examples = @ExampleObject(
                        name = "Task List",
                        summary = "A List of Task Short Descriptions",
                        value = "[{\"taskId\":\"b6nmv97sutmnvhtw8hen0yh7y\",\"taskName\":\"Sample Task\"}]"
                    )
                )
            ),
            @ApiResponse(
                responseCode = "403",
                description = "User does not have permission to list tasks."
            )
        }
    )
  public List<TaskShortDescription> listTasks( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable Void content,
                                               boolean validateOnly ) throws IOException
  {
    Map<String, String[]> params = request.getParameterMap();
    // Any query parameter at all, even an unknown or empty one, makes the request fail: null is
    // returned with the not-found status already set on the response.
    if( !params.isEmpty() )
    {
      ResponseWriter.notFound( response );
      return null; // there are no parameters accepted for this handler
    }

    return fetchTasks( response, includeAll );
  }

  private List<TaskShortDescription> fetchTasks( HttpServletResponse response, boolean includeAll ) throws IOException
  {
    TaskPlannerForUsers planner = TaskPlannerForUsers.getInstance();
    // Sorted in place by the id string, so the listing order is the same between calls.
    List<TaskShortDescription> tasks = includeAll ? planner.listAllTasks() : planner.listUserTasks();
    Collections.sort( tasks, ( t1, t2 ) -> t1.getId().compareTo( t2.getId() ) );

    // refresh the cache entries of listed tasks that were run by ExecuteTaskHandler
    tasks.forEach( t -> ExecuteTaskHandler.touchTask( GUID.valueOf( t.getId() ) ) );

    // The returned list is the planner's own list, now sorted. Ids that GUID.valueOf cannot parse
    // become null in the touch step above, which touchTask ignores.
    return tasks;
  }

  @Override
  public String getHelpPageKey()
  {
    // Yields "taskplanner-webapi.list", or "taskplanner-webapi.listall" for the all path.
    return "taskplanner-webapi.list" + (includeAll ? "all" : "");
  }

  @Operation(
        summary = "List Tasks",
        description = "Lists tasks that belong to the user. May also list all tasks if the user has the appropriate permissions.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Tasks listed successfully",
                content = @Content(
                    schema = @Schema(implementation = TaskShortDescription[].class),
                    examples = @ExampleObject(
                        name = "Task List",
                        summary = "A List of Task Short Descriptions",
                        value = "[{\"taskId\":\"b6nmv97sutmnvhtw8hen0yh7y\",\"taskName\":\"Sample Task\"}]"
                    )
                )
            ),
            @ApiResponse(
                responseCode = "403",
                description = "User does not have permission to list tasks."
            )
        }
    )
  @Override
  public List<TaskShortDescription> handle(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                      @Nullable Void requestBody, boolean b) throws IOException
  {
    // Forwards to listTasks. Neither the Void body nor the validate-only flag affects the listing.
    return listTasks( request, response, requestBody, b );
  }
  
}
