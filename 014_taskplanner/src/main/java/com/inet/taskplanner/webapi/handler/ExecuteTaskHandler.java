/*
 * Runs a task definition sent as JSON right away, with no trigger, and returns the id the task was
 * stored under. Each executed task is added to the planner and also recorded in the static
 * executedTasks cache. When a cache entry times out, a listener removes that task from the
 * planner, and a shutdown finalizer removes every task still in the cache. touchTask lets other
 * handlers, such as the task listing, refresh an entry so the task stays stored while it keeps
 * being looked at. handle only forwards to execute.
 */
package com.inet.taskplanner.webapi.handler;

import com.inet.cache.CacheTimeoutListener;
import com.inet.cache.MemoryStoreMap;
import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.webapi.api.annotation.Description;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.webapi.handler.guid.viewtask.TaskDescription;
import com.inet.usersandgroups.api.user.UserAccountScope;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Description(description = "Directly run a task planner task, defined using JSON. There is no trigger required, the jobs and actions will be executed.", summary = "Directly run a task")
public class ExecuteTaskHandler extends RequestHandler<TaskDescription, GUID>
{

  /**
   * Shared by all handler instances and by the static listeners below. It maps the id returned by
   * addTask to the definition that was run. Entries that time out are passed to the timeout
   * listener, which deletes the task from the planner.
   */
  private static final MemoryStoreMap<GUID, TaskDefinition> executedTasks = new MemoryStoreMap<>(60, true);

  static
  {
    executedTasks.addTimeoutListener(new CacheTimeoutListener<GUID, TaskDefinition>()
    {
      // The privileged scope is opened only around the removal call and closed again by
      // try-with-resources, so the privilege does not outlast the deletion.
      public void removeExpired( GUID key, TaskDefinition value )
      {
        // remove expired
        try (UserAccountScope us = UserAccountScope.createPrivileged())
        {
          TaskPlannerForUsers.getInstance().removeTask( key );
        }
      }

      @Override
      public void timeout( GUID aKey, TaskDefinition aValue )
      {
        removeExpired( aKey, aValue );
      }
    } );

    // On shutdown, every task still tracked in the cache is deleted from the planner, even if its
    // entry never timed out, so executed tasks are not left stored after the server stops.
    ShutdownManager.add( new ShutdownFinalizer()
    {
      @Override
      public void onShutdown()
      {
        try (UserAccountScope us = UserAccountScope.createPrivileged())
        {
          TaskPlannerForUsers planner = TaskPlannerForUsers.getInstance();
          for( Map.Entry<GUID, TaskDefinition> entry : executedTasks.entrySet() )
          {
            planner.removeTask( entry.getKey() );
          }
        }
      }

      @Override
      public int order()
      {
        return Integer.MIN_VALUE;
      }
    } );
  }

  public ExecuteTaskHandler()
  {
    // Registers this handler under the single path segment "execute".
    super( new String[]{ "execute" } );
  }

   @Operation(
        summary = "Execute Task",
        description = "Schedules execution of a specified task. Returns the GUID of the executed task.",
        requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(
            description = "JSON body containing task details to be executed.",
            required = true,
            content = @Content(schema = @Schema(implementation = TaskDescription.class))
        ),
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Task executed successfully",
                content = @Content(
                    schema = @Schema(implementation = GUID.class),
                    examples = @ExampleObject(name = "GUID", summary = "A Single GUID", value = "b6nmv97sutmnvhtw8hen0yh7y")
                )
            ),
            @ApiResponse(
                responseCode = "500",
                description = "A task was not given or misconfigured."
            )
        }
    )
    @ApiResponse(
        responseCode = "500",
        description = "A task was not given or misconfigured."
    )
  public GUID execute( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable TaskDescription content, boolean validateOnly )
      throws IOException
  {
    TaskPlannerForUsers planner = TaskPlannerForUsers.getInstance();

    // A missing body is rejected with a localized client message before anything is stored or run.
    if( content == null )
    {
      throw new ClientMessageException( TaskPlannerServerPlugin.MSG.getMsg( "noContentSet",
          TaskPlannerServerPlugin.MSG.getMsg( "noContentSet.execute" ) ) );
    }

    // In validate-only mode nothing is added or run, and this id from the description is returned
    // as is. Otherwise it is replaced by the id that addTask assigns.
    GUID taskId = content.getNonNullTaskId();
    if( !validateOnly )
    {
      TaskDefinition task = TaskDescription.toTask( content );
      // An empty name is replaced with the localized default import name, the same fallback that
      // importTask in the import handler applies.
      if( StringFunctions.isEmpty( task.getName() ) )
      {
        task.setName( TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.webapi.defaultImportName" ) );
      }
      // The order matters: the task must be added first to obtain its id, and it is put into the
      // cache before executeTask, so it is already tracked for timeout and shutdown cleanup if
      // execution throws.
      taskId = planner.addTask( task );
      executedTasks.put( taskId, task );
      planner.executeTask( task );
    }
    return taskId;

  }

  @Override
  public String getHelpPageKey()
  {
    return "taskplanner-webapi.execute";
  }

  /**
   * Marks an executed task as recently used in the cache so that it does not time out yet.
   * 
   * @param taskId the task to touch, may be null
   */
  public static void touchTask( @Nullable GUID taskId )
  {
    // A null id is ignored, so callers can pass the result of GUID.valueOf directly. For ids that
    // were never executed here, the lookup finds nothing.
    if( taskId != null )
    {
      executedTasks.get( taskId ); // touches the object
    }
  }

  @Operation(
        summary = "Execute Task",
        description = "Schedules execution of a specified task. Returns the GUID of the executed task.",
        requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(
            description = "JSON body containing task details to be executed.",
            required = true,
            content = @Content(schema = @Schema(implementation = TaskDescription.class))
        ),
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Task executed successfully",
                content = @Content(
                    schema = @Schema(implementation = GUID.class),
                    examples = @ExampleObject(name = "GUID", summary = "A Single GUID", value = "b6nmv97sutmnvhtw8hen0yh7y")
                )
            ),
            @ApiResponse(
                responseCode = "500",
                description = "A task was not given or misconfigured."
            )
        }
    )
    @ApiResponse(
        responseCode = "500",
        description = "A task was not given or misconfigured."
    )
  @Override
  public GUID handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                        @Nullable TaskDescription requestBody, boolean b ) throws IOException
  {
    // The boolean is the validate-only flag and is passed to execute unchanged.
    return execute( request, response, requestBody, b );
  }
}
