package com.inet.taskplanner.server.api.job;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.taskplanner.server.api.common.AbstractDefinition;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Defines a Job
 */
@JsonData
@PublicApi
public final class JobDefinition extends AbstractDefinition<JobDefinition> {

    /**
     * Optional; null means the job has no condition.
     */
    private ConditionDefinition condition;


    @SuppressWarnings("unused")
    private JobDefinition() {
        super("");
    }
    /**
     * Constructs a job definition with the given extensionname and empty properties.
     * @param extensionName name of the interface implementation
     */
    public JobDefinition( String extensionName ) {
        super( extensionName );
    }

    /**
     * Constructs a job definition with the given name and properties
     * @param extensionName name of the interface implementation
     * @param properties properties as a map of property-name and -value pairs
     */
    public JobDefinition( String extensionName, @Nullable Map<String, String> properties ) {
        super( extensionName, properties );
    }

    /**
     * Get the condition of this job.
     *
     * The condition can be null.
     *
     * @return the condition
     */
    @Nullable
    public ConditionDefinition getCondition() {
        return condition;
    }

    /**
     * Set the condition of this job.
     *
     * @param condition the condition, may be null
     */
    public void setCondition( @Nullable ConditionDefinition condition ) {
        this.condition = condition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JobDefinition copyDefinition() {
        // The extension name, properties and uid are passed on. The condition gets its own copy,
        // so changes to the copy's condition do not reach this definition.
        JobDefinition copy = new JobDefinition( getExtensionName(), getProperties() );
        copy.setUid( getUid() );
        copy.setCondition( condition == null ? null : condition.copyDefinition() );
        return copy;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Mixes the condition into the superclass hash, matching equals(), which also compares the
        // condition.
        result = prime * result + ((condition == null) ? 0 : condition.hashCode());
        return result;
    }

    @Override
    public boolean equals( Object obj ) {
        if( this == obj )
            return true;
        // This must reject a null obj, because obj.getClass() is called next.
        if( !super.equals( obj ) )
            return false;
        if( getClass() != obj.getClass() )
            return false;
        final JobDefinition other = (JobDefinition)obj;
        if( condition == null ) {
            if( other.condition != null )
                return false;
        } else
            if( !condition.equals( other.condition ) )
                return false;
        return true;
    }

}
