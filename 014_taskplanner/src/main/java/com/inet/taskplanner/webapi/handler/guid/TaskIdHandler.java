package com.inet.taskplanner.webapi.handler.guid;

import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandlerWithGUIDPathToken;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.internalapi.TaskPlannerForUsers;
import com.inet.taskplanner.webapi.handler.guid.viewtask.TaskDescription;

import java.io.IOException;

import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Handle operations for an existing assignment
 * 
 * <br>
 * The path starts with {@code task/{id}} and may be followed by one of the subpaths:
 * <ul>
 *   <li> {@code /execute}: execute given task</li>
 *   <li> {@code /delete}: remove the task</li>
 *   <li> {@code /activate}: activate the task</li>
 *   <li> {@code /deactivate}: deactivates the task</li>
 * </ul>
 */
public class TaskIdHandler extends RequestHandlerWithGUIDPathToken<Void, Void>
{
  /**
   * Create a handler for task requests
   */
  public TaskIdHandler()
  {
    // Serves task/{id}. The sub-handlers below serve task/{id}/activate, deactivate, delete and
    // execute.
    super( new String[] { "task" } );

    // The planner is fetched once here and captured by each lambda, so the actions use this
    // instance rather than looking it up per request.
    TaskPlannerForUsers controller = TaskPlannerForUsers.getInstance();
    registerRequestHandler( new TaskIdActionHandler( "activate", "taskplanner-webapi.taskid.activation",
                                                     (guid) -> controller.activateTask( guid ) ) );
    registerRequestHandler( new TaskIdActionHandler( "deactivate", "taskplanner-webapi.taskid.deactivation",
                                                     (guid) -> controller.deactivateTask( guid ) ) );
    registerRequestHandler( new TaskIdActionHandler( "delete", "taskplanner-webapi.taskid.delete",
                                                     (guid) -> controller.removeTask( guid ) ) );
    // This runs an existing task by id, unlike ExecuteTaskHandler, which runs a description sent
    // in the body.
    registerRequestHandler( new TaskIdActionHandler( "execute", "taskplanner-webapi.taskid.execute",
                                                     (guid) -> controller.executeTask( guid ) ) );
  }

  /**
   * Writes the description of the task with this id as JSON, or answers with not found
   * if no id is given or no such task exists.
   */
  public Void writeTask( HttpServletRequest request,
                               HttpServletResponse response,
                               @Nullable Void request2,
                               @Nullable GUID guid,
                               boolean dryRun ) throws IOException
  {
    // Without an id, not-found is set with no message, unlike the action handlers, which add one.
    if( guid == null )
    {
      ResponseWriter.notFound( response );
      return null;
    }
    TaskPlannerForUsers taskPlanner = TaskPlannerForUsers.getInstance();
    TaskDefinition task = taskPlanner.getTaskDefinition( guid );
    TaskExecution taskExecution = taskPlanner.getTaskExecution( guid );
    // Both definition and execution are needed to build the description. If either is missing, the
    // answer is not-found.
    if( task != null && taskExecution != null )
    {
      // The JSON has the same shape as each element of the export.
      ResponseWriter.json( response, TaskDescription.from( task, taskExecution ) );
    }
    else
    {
      ResponseWriter.notFound( response );
    }
    // The response is already written, so null is returned to the framework.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getHelpPageKey()
  {
    return "taskplanner-webapi.taskid";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Void handle( HttpServletRequest request,
                      HttpServletResponse response,
                      @Nullable Void request2,
                      @Nullable GUID guid,
                      boolean dryRun ) throws IOException
  {
    return writeTask( request, response, request2, guid, dryRun );
  }

}
