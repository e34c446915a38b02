/*
 * Converts jobs between the task planner's JobDefinition and a JSON shape made of an extension id,
 * a property map and an optional map of condition properties. from reads a definition for output.
 * toJobDefinition goes the other way: it looks up the JobFactory registered under the id and fills
 * in properties the client left out. It then attaches a condition when condition properties were
 * sent, and validates the result against the series and the task id. An unknown id and a failed
 * validation both surface as ClientMessageException.
 */
package com.inet.taskplanner.webapi.handler.guid.viewtask;

import com.inet.annotations.JsonData;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.series.SeriesDefinition;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

/**
 * JSON data definition for a job
 */
@Schema( description = "Container for information about a single job." )
@JsonData
public class JobDescription
{
  @Schema( description = "Unique identifier of the job.", example = "job123" )
  private String id;

  @Schema( description = "Properties of the job." )
  private Map<String, String> properties;

  @Schema( description = "Condition properties of the job." )
  private Map<String, String> conditionproperties;

  private JobDescription()
  {
  }

  /**
   * Create a new {@link JobDescription}
   * 
   * @param jobDefinition the {@link JobDefinition}
   * @return the {@link JobDescription}
   */
  public static JobDescription from( JobDefinition jobDefinition )
  {
    JobDescription taskDefinition = new JobDescription();
    taskDefinition.id = jobDefinition.getExtensionName();
    taskDefinition.properties = jobDefinition.getProperties();
    final ConditionDefinition condition = jobDefinition.getCondition();
    // A job without a condition yields null here. toJobDefinition reads null as "attach no
    // condition".
    taskDefinition.conditionproperties = condition != null ? condition.getProperties() : null;
    return taskDefinition;
  }

  /**
   * Create a new {@link JobDefinition}
   *
   * @param jobDescription a {@link JobDescription}
   * @param taskId a task id
   * @param seriesDefinition {@link SeriesDefinition}
   * @return {@link JobDefinition}
   * @throws ClientMessageException if failing
   */
  public static JobDefinition toJobDefinition( JobDescription jobDescription, GUID taskId, SeriesDefinition seriesDefinition )
  {
    JobFactory<?> jobFactory =
        ServerPluginManager.getInstance().getSingleInstanceByName( JobFactory.class, jobDescription.id, false );
    // An id with no registered factory is rejected before any property handling.
    if( jobFactory == null )
    {
      throw new ClientMessageException( "Unknown job: " + jobDescription.id );
    }
    final JobInfo information = jobFactory.getInformation( taskId );
    // Only keys the client omitted are filled, and the description's own map is modified in place.
    // For example, with properties {a=1} and fields a and b, a keeps 1 and b gets the value its
    // field reports.
    for( final Field field : information.getFields() )
    {
      if( !jobDescription.properties.containsKey( field.getKey() ) )
      {
        jobDescription.properties.put( field.getKey(), field.getValue() );
      }
    }
    final JobDefinition jobDefinition = new JobDefinition( jobDescription.id, jobDescription.properties );
    // The condition is attached only when condition properties were sent. An empty map still
    // counts as sent.
    if( jobDescription.conditionproperties != null )
    {
      jobDefinition.setCondition( new ConditionDefinition( jobDescription.conditionproperties ) );
    }
    try
    {
      jobFactory.validate( jobDefinition, seriesDefinition, taskId );
      // The condition is validated only when one was attached above. The job itself is always
      // validated first.
      if( jobDescription.conditionproperties != null )
      {
        jobFactory.validateCondition( jobDefinition, seriesDefinition, taskId );
      }
    }
    catch( ValidationException e )
    {
      // The exception is logged at debug level, and only its message is passed on to the client.
      TaskPlannerServerPlugin.LOGGER.debug( e );
      throw new ClientMessageException( e.getMessage() );
    }
    return jobDefinition;
  }

}
