package com.inet.taskplanner.server.api.job;

import com.inet.annotations.PublicApi;
import com.inet.id.GUID;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.common.SeriesDependentFactory;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.series.SeriesDefinition;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Basefactory for a job plugins. Extend this class to add own functionality with custom fields.
 */
@PublicApi
public abstract class JobFactory<T extends Job> 
extends SeriesDependentFactory<T, JobDefinition, JobInfo, JobSummaryInfo> {

    /**
     * Create the Baseclass for a job plugins. Extend this class to add own functionality with custom fields.
     *
     * @param extensionName
     *            only the part of the extension configuration
     */
    public JobFactory( String extensionName ) {
        super( extensionName );
    }

    /**
     * Gets the ResultFlavors the resulting container of execute() of an instantiable Job will provide for a job of
     * this Factory with the provided JobDefintion.
     *
     * @param jobDef the JobDefinition for which the ResultFlavors will be determined
     * @return the ResultFlavors
     */
    public abstract List<ResultFlavor> getResultFlavors( JobDefinition jobDef );

    /**
     * Validates the condition (if set) of an JobDefinition. Series- and placeholder-dependent properties will be
     * patched in the first entry of the provided series.
     *
     * @param definition the definition to validate
     * @param seriesDefinition {@link SeriesDefinition}
     * @param taskID ID of the task that is currently validated
     * @throws ValidationException If the condition is not valid
     */
    public final void validateCondition( @Nonnull JobDefinition definition, @Nullable SeriesDefinition seriesDefinition,
                                         @Nullable GUID taskID ) throws ValidationException {
        // With a series, the condition is validated against the definition patched with the
        // series' first value. Without a series, or if no first value can be read, the unpatched
        // definition is validated.
        if( seriesDefinition != null ) {
            Map<String, String> seriesProperties;
            try {
                seriesProperties = getFirstValueFromSeries( seriesDefinition, taskID );
            } catch( Throwable t ) {
                seriesProperties = null;
                TaskPlannerServerPlugin.LOGGER.debug( t );
            }
            if( seriesProperties != null ) {
                try {
                    validateCondition( patchDefinitionProperties( definition, seriesProperties, taskID ) );
                } catch( IllegalStateException ex ) {
                    throw new ValidationException( ex.getMessage() );
                }
                // Returning here prevents a second validation of the unpatched definition.
                return;
            }
        }
        validateCondition( definition );
    }

    /**
     * Validates the condition (if set) of an JobDefinition.
     *
     * @param definition the definition to validate
     * @throws ValidationException If the condition is not valid
     */
    protected abstract void validateCondition( @Nonnull JobDefinition definition ) throws ValidationException;

    @Override
    protected final JobDefinition patchDefinitionProperties( JobDefinition definition, Map<String, String> seriesProperties, @Nullable GUID guid ) {
        // The superclass patches the job's own properties. This override also replaces series
        // placeholders in the condition's properties.
        JobDefinition taskDefinition = super.patchDefinitionProperties( definition, seriesProperties, guid );
        ConditionDefinition condition = taskDefinition.getCondition();
        if( seriesProperties != null && condition != null ) {
            JobInfo info = getInformation( guid );
            // Only the fields declared in the condition info are patched; any other condition
            // properties stay as they are.
            if( info != null && info.getConditionInfo() != null ) {
                final Map<String, String> conditionProperties = condition.getProperties();
                info.getConditionInfo().getFields().stream().forEach( field -> {
                    // The value may be null if the property is not set. The patched value is
                    // written back into the map returned by getProperties().
                    String value = conditionProperties.get( field.getKey() );
                    value = field.patchSeriesPlaceholderInValue( value, seriesProperties );
                    conditionProperties.put( field.getKey(), value );
                } );
            }
        }
        return taskDefinition;
    }

}
