package com.inet.taskplanner.server.api.trigger;

import com.inet.annotations.PublicApi;
import com.inet.taskplanner.server.api.common.SeriesIndependentFactory;
import com.inet.taskplanner.server.api.common.SummaryInfo;

import java.time.ZonedDateTime;
import java.util.List;

/**
 * Creates instances of a {@link Trigger}.
 *
 * @param <T> the type of the created instances
 */
@PublicApi
public abstract class TriggerFactory<T extends Trigger> extends SeriesIndependentFactory<T, TriggerDefinition, TriggerInfo, SummaryInfo>
{
    /**
     * Create a new factory with the given extension name.
     *
     * @param name extension name of the trigger factory
     */
    public TriggerFactory( String name )
    {
        super( name );
    }

    /**
     * Get the next execution times of the given trigger definition.
     *
     * @param definition the trigger definition
     * @return the next execution times, null by default
     */
    public List<ZonedDateTime> getNextExecutionTimes( TriggerDefinition definition )
    {
        // Null means no preview is available. Callers must handle null, not only an empty list.
        return null;
    }

}
