package com.inet.taskplanner.webapi.handlers.viewtask;

import com.inet.annotations.JsonData;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.webapi.TaskPlannerWebAPIServerPlugin;

import java.util.Map;

/**
 * Description of one job of a task with all important properties.
 */
@JsonData
public class JobDescription {

    private String id;

    private Map<String, String> properties;

    private Map<String, String> conditionproperties;

    private JobDescription() {
        // for construction by server json transformation
    }


    /**
     * Constructs a JobDescription for the given JobDefinition.
     *
     * @param job to construct description for
     * @return newly created JobDescription based on the given JobDefinition
     */
    public static JobDescription from( JobDefinition job ) {
        JobDescription desc = new JobDescription();
        desc.id = job.getExtensionName();
        desc.properties = job.getProperties();
        // Stays null when the job has no condition. On the way back, toJobDefinition takes null to
        // mean that no condition is created or validated.
        desc.conditionproperties = job.getCondition() == null ? null : job.getCondition().getProperties();

        return desc;
    }


    /**
     * Transforms the given JobDescription into a JobDefinition.
     *
     * @param job to transform
     * @param taskId identifier of the task the JobDefinition belongs to
     * @param seriesDefinition used by the corresponding task
     * @return created JobDefinition for the given JobDescription
     */
    public static JobDefinition toJobDefinition( JobDescription job, GUID taskId, SeriesDefinition seriesDefinition ) {
        // The factory is looked up by the extension name held in id, the same name passed to the
        // new JobDefinition.
        JobFactory<?> jobFactory =
            ServerPluginManager.getInstance().getSingleInstanceByName( JobFactory.class, job.id, false );
        if( jobFactory == null ) {
            throw new ClientMessageException( "Unknown job: " + job.id );
        }

        JobInfo jobInfo = jobFactory.getInformation( taskId );
        // Fills in defaults for fields the client left out. A key the client sent is kept even if
        // its value is null. This writes into job.properties itself, so the map must be non-null
        // and mutable.
        for( Field field : jobInfo.getFields() ) {
            if( !job.properties.containsKey( field.getKey() ) ) {
                job.properties.put( field.getKey(), field.getValue() );
            }
        }

        JobDefinition jobDefinition = new JobDefinition( job.id, job.properties );
        if( job.conditionproperties != null ) {
            ConditionDefinition def = new ConditionDefinition( job.conditionproperties );
            jobDefinition.setCondition( def );
        }

        // Validation runs only after defaults and the condition are set, so the factory checks the
        // complete definition. The condition is validated only when one was sent.
        try {
            jobFactory.validate( jobDefinition, seriesDefinition, taskId );
            if( job.conditionproperties != null ) {
                jobFactory.validateCondition( jobDefinition, seriesDefinition, taskId );
            }
        } catch( ValidationException e ) {
            TaskPlannerWebAPIServerPlugin.LOGGER.debug( e );
            throw new ClientMessageException( e.getMessage() );
        }

        return jobDefinition;
    }
}
