/*
 * Converts result actions between the task planner's ResultActionDefinition and a JSON shape made
 * of an extension id, a property map and an execution qualification. from copies the three values
 * out of a definition for output. toResultActionDefinition looks up the ResultActionFactory
 * registered under the id and adds the factory's field values for keys the client omitted. It then
 * sets the qualification and validates the definition against the series and the task id. An
 * unknown id and a failed validation both become a ClientMessageException.
 */
package com.inet.taskplanner.webapi.handler.guid.viewtask;

import com.inet.annotations.JsonData;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.action.ExecutionQualification;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.series.SeriesDefinition;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

/**
 * JSON data definition for a result action
 */
@Schema( description = "Container for information about a single result action." )
@JsonData
public class ResultActionDescription
{
  @Schema( description = "Unique identifier of the result action.", example = "action123" )
  private String id;

  @Schema( description = "Properties of the result action." )
  private Map<String, String> properties;

  /**
   * Instances start with ALWAYS, so a description whose qualification is never set keeps ALWAYS
   * when converted.
   */
  @Schema( description = "Execution qualification of the result action.", example = "ALWAYS" )
  private ExecutionQualification executionqualification = ExecutionQualification.ALWAYS;

  private ResultActionDescription()
  {
  }

  /**
   * Create a new {@link ResultActionDescription}
   * 
   * @param resultActionDefinition the {@link ResultActionDefinition}
   * @return the {@link ResultActionDescription}
   */
  public static ResultActionDescription from( ResultActionDefinition resultActionDefinition )
  {
    ResultActionDescription taskDefinition = new ResultActionDescription();
    taskDefinition.id = resultActionDefinition.getExtensionName();
    taskDefinition.properties = resultActionDefinition.getProperties();
    // from overwrites the ALWAYS default with whatever qualification the definition holds.
    taskDefinition.executionqualification = resultActionDefinition.getExecutionQualification();
    return taskDefinition;
  }

  /**
   * Create a new {@link ResultActionDefinition}
   *
   * @param resultActionDescription a {@link ResultActionDescription}
   * @param taskId a task id
   * @param seriesDefinition {@link SeriesDefinition}
   * @return {@link ResultActionDefinition}
   * @throws ClientMessageException if failing
   */
  public static ResultActionDefinition toResultActionDefinition( ResultActionDescription resultActionDescription, GUID taskId,
                                                                 SeriesDefinition seriesDefinition )
  {
    ResultActionFactory<?> resultActionFactory =
        ServerPluginManager.getInstance().getSingleInstanceByName( ResultActionFactory.class, resultActionDescription.id,
                                                                   false );
    // An id with no registered factory fails immediately with the id in the message, before
    // properties are touched.
    if( resultActionFactory == null )
    {
      throw new ClientMessageException( "Unknown result action: " + resultActionDescription.id );
    }
    final ResultActionInfo information = resultActionFactory.getInformation( taskId );
    // Missing keys are filled from the factory's fields, while existing keys keep the client's
    // value. For example, {to=x} with fields to and subject keeps to=x and adds the subject
    // field's value. The description's map is changed in place.
    for( final Field field : information.getFields() )
    {
      if( !resultActionDescription.properties.containsKey( field.getKey() ) )
      {
        resultActionDescription.properties.put( field.getKey(), field.getValue() );
      }
    }
    final ResultActionDefinition resultActionDefinition =
        new ResultActionDefinition( resultActionDescription.id, resultActionDescription.properties );
    // The qualification is set before validation, so validate sees the definition exactly as it
    // will be returned.
    resultActionDefinition.setExecutionQualification( resultActionDescription.executionqualification );
    try
    {
      // Unlike jobs, result actions have no condition, so this is the only validation step.
      resultActionFactory.validate( resultActionDefinition, seriesDefinition, taskId );
    }
    catch( ValidationException e )
    {
      // The cause is logged at debug level, and only its message reaches the client as a
      // ClientMessageException.
      TaskPlannerServerPlugin.LOGGER.debug( e );
      throw new ClientMessageException( e.getMessage() );
    }
    return resultActionDefinition;
  }

}
