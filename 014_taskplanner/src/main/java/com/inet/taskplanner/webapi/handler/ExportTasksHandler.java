/*
 * Builds a full JSON export of tasks: either the calling user's own tasks or, for the instance
 * created with includeAll, every task the planner lists. The planner's short descriptions are
 * sorted by id. For each one, the full definition and its execution are fetched and combined into
 * a TaskDescription. Entries whose id cannot be parsed, or whose definition or execution is
 * missing, are left out instead of failing the whole export.
 */
package com.inet.taskplanner.webapi.handler;

import com.inet.id.GUID;
import com.inet.plugin.webapi.api.annotation.Description;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.server.internalapi.TaskShortDescription;
import com.inet.taskplanner.webapi.handler.guid.viewtask.TaskDescription;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * RequestHandler for the task export, paths "export" and "export/all"
 */
@Description(description = "Export tasks that belong to the user. May also be called with an /all parameter to export all tasks, if the user has the appropriate permissions", summary = "Export tasks of the user")
public class ExportTasksHandler extends RequestHandler<Void, List<TaskDescription>>
{

  /**
   * Fixed at construction. It selects both the registered path and whether listAllTasks or
   * listUserTasks is called.
   */
  private boolean includeAll;

  /**
   * @param includeAll whether all tasks are exported instead of only the user's own tasks
   */
  public ExportTasksHandler( boolean includeAll )
  {
    // With includeAll the handler is registered under "export/all", otherwise under "export", so
    // two instances are needed to serve both paths.
    super( includeAll ? new String[]{ "export", "all" } : new String[]{ "export" } );
    this.includeAll = includeAll;
  }

  @Operation(
        summary = "Export Tasks",
        description = "Exports tasks that belong to the user. May also export all tasks if the user has the appropriate permissions.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Tasks exported successfully",
                content = @Content(
                    schema = @Schema(implementation = TaskDescription[].class),
                    examples = @ExampleObject(
                        name = "Task List",
                        summary = "A List of Task Descriptions",
                        value = "[{\"taskId\":\"b6nmv97sutmnvhtw8hen0yh7y\",\"taskName\":\"Sample Task\"}]"
                    )
                )
            ),
            @ApiResponse(
                responseCode = "403",
                description = "User does not have permission to export tasks."
            )
        }
    )
  public List<TaskDescription> exportTasks( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable Void content,
                                            boolean validateOnly ) throws IOException
  {
    TaskPlannerForUsers planner = TaskPlannerForUsers.getInstance();
    // Which tasks each list contains, and any permission check, is decided by the planner; this
    // handler only chooses the method.
    List<TaskShortDescription> tasks = includeAll ? planner.listAllTasks() : planner.listUserTasks();
    // Sorting by the id string gives a repeatable export order. The list returned by the planner
    // is sorted in place.
    Collections.sort( tasks, ( t1, t2 ) -> t1.getId().compareTo( t2.getId() ) );
    List<TaskDescription> descriptions = new ArrayList<>();

    for( TaskShortDescription desc : tasks )
    {
      // GUID.valueOf yields null for an id string it cannot parse; such an entry is skipped rather
      // than aborting the export.
      GUID taskId = GUID.valueOf( desc.getId() );
      if( taskId == null )
      {
        // broken ID in list, skip
        continue;
      }

      TaskDefinition def = planner.getTaskDefinition( taskId );
      TaskExecution exe = planner.getTaskExecution( taskId );
      // TaskDescription.from needs both parts, so a task that is listed but has no definition or
      // execution at this moment is left out.
      if( def == null || exe == null )
      {
        // skip tasks without definition or execution
        continue;
      }

      descriptions.add( TaskDescription.from( def, exe ) );
    }

    return descriptions;
  }

  @Override
  public String getHelpPageKey()
  {
    // Gives "taskplanner-webapi.exportall" for export/all and "taskplanner-webapi.export"
    // otherwise.
    return includeAll ? "taskplanner-webapi.exportall" : "taskplanner-webapi.export";
  }

  @Operation(
        summary = "Export Tasks",
        description = "Exports tasks that belong to the user. May also export all tasks if the user has the appropriate permissions.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Tasks exported successfully",
                content = @Content(
                    schema = @Schema(implementation = TaskDescription[].class),
                    examples = @ExampleObject(
                        name = "Task List",
                        summary = "A List of Task Descriptions",
                        value = "[{\"taskId\":\"b6nmv97sutmnvhtw8hen0yh7y\",\"taskName\":\"Sample Task\"}]"
                    )
                )
            ),
            @ApiResponse(
                responseCode = "403",
                description = "User does not have permission to export tasks."
            )
        }
    )
  @Override
  public List<TaskDescription> handle(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                      @Nullable Void requestBody, boolean b) throws IOException
  {
    // Forwards to exportTasks. The body is Void, and the export does not use the validate-only
    // flag.
    return exportTasks( request, response, requestBody, b );
  }
}
