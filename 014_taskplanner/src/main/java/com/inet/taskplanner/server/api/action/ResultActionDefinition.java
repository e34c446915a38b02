package com.inet.taskplanner.server.api.action;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.common.AbstractDefinition;
import com.inet.taskplanner.server.api.common.SummaryInfo;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Object for storing information about a result action.
 *
 */
@JsonData
@PublicApi
public final class ResultActionDefinition extends AbstractDefinition<ResultActionDefinition>
{

    /**
     * ALWAYS is the default; getExecutionQualification also falls back to it.
     */
    private ExecutionQualification executionQualification = ExecutionQualification.ALWAYS;

    private ResultActionDefinition()
    {
        super( "" );
    }

    /**
     * Default constructor with no inital properties.
     * 
     * @param extensionName the name of the related {@link ResultActionFactory}
     */
    public ResultActionDefinition( @Nonnull String extensionName )
    {
        super( extensionName );
    }

    /**
     * Constructor with initial properties.
     * 
     * @param extensionName the name of the related {@link ResultActionFactory}
     * @param properties the properties for the related {@link ResultActionFactory}
     */
    public ResultActionDefinition( @Nonnull String extensionName, @Nullable Map<String, String> properties )
    {
        super( extensionName, properties );
    }

    /**
     * @see com.inet.taskplanner.server.api.common.AbstractDefinition#copyDefinition()
     */
    @Override
    public ResultActionDefinition copyDefinition()
    {
        // The uid and qualification are not constructor arguments, so they are copied explicitly;
        // otherwise the copy would lose them.
        ResultActionDefinition copy = new ResultActionDefinition( getExtensionName(), getProperties() );
        copy.setUid( getUid() );
        copy.executionQualification = executionQualification;
        return copy;
    }

    /**
     * @return Returns the condition which have to fulfilled to execute the action.
     */
    public ExecutionQualification getExecutionQualification()
    {
        // A null field, which the setter never produces, reads as ALWAYS.
        return executionQualification == null ? ExecutionQualification.ALWAYS : executionQualification;
    }

    /**
     * Set the condition which have to fulfilled to execute the action.
     * 
     * @param executionQualification the qualification, null not allowed
     */
    public void setExecutionQualification( ExecutionQualification executionQualification )
    {
        if( executionQualification == null )
        {
            throw new IllegalArgumentException( "executionQualification cannot be null!" );
        }
        this.executionQualification = executionQualification;
    }

    /**
     * Returns a summary of this result action.
     * 
     * @return a {@link SummaryInfo}
     */
    public SummaryInfo getSummary()
    {
        // Looks up the factory registered under this definition's extension name.
        ResultActionFactory<?> resultActionFactory = ServerPluginManager.getInstance().getSingleInstanceByName( //
            ResultActionFactory.class, getExtensionName(), false );
        return resultActionFactory.getSummary( this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        // Includes the qualification so the hash stays consistent with equals, which compares it.
        result = prime * result + ( executionQualification == null ? 0 : executionQualification.hashCode() );
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "javadoc" )
    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( !super.equals( obj ) )
        {
            return false;
        }
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        ResultActionDefinition other = (ResultActionDefinition)obj;
        // Enum constants are compared by identity.
        if( executionQualification != other.executionQualification )
        {
            return false;
        }
        return true;
    }

}
