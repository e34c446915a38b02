package com.inet.taskplanner.server.api.job;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.taskplanner.server.api.common.AbstractDefinition;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Defines the condition of a Job. The condition belongs to its job, so it names no extension of its own.
 */
@JsonData
@PublicApi
public final class ConditionDefinition extends AbstractDefinition<ConditionDefinition> {

    @SuppressWarnings("unused")
    private ConditionDefinition() {
        super("");
    }

    /**
     * Constructs a condition definition with the given properties
     * @param properties properties as a map of property-name and -value pairs
     */
    public ConditionDefinition( @Nullable Map<String, String> properties ) {
        super( "", properties );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConditionDefinition copyDefinition() {
        ConditionDefinition copy = new ConditionDefinition( getProperties() );
        copy.setUid( getUid() );
        return copy;
    }
}
