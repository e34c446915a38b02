package com.inet.taskplanner.server.api.trigger;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.common.AbstractDefinition;
import com.inet.taskplanner.server.api.common.SummaryInfo;

import java.util.Map;

/**
 * A Trigger configuration, see {@link TriggerFactory} to create instances.
 */
@JsonData
@PublicApi
public final class TriggerDefinition extends AbstractDefinition<TriggerDefinition>
{

    /**
     * Needed for {@link JsonData @JsonData}.
     */
    @SuppressWarnings( "unused" )
    private TriggerDefinition()
    {
        // The empty name is only a placeholder. JSON deserialization fills in the real extension
        // name and properties afterwards.
        super( "" );
    }

    /**
     * Create a new definition.
     *
     * @param name The extension name of the trigger
     */
    public TriggerDefinition( String name )
    {
        super( name );
    }

    /**
     * Create a new definition.
     *
     * @param name The extension name of the trigger
     * @param props the properties of the definition
     */
    public TriggerDefinition( String name, Map<String, String> props )
    {
        super( name, props );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TriggerDefinition copyDefinition()
    {
        // The copy keeps the same uid, so it still refers to the same trigger as the original.
        TriggerDefinition triggerDefinition = new TriggerDefinition( getExtensionName(), getProperties() );
        triggerDefinition.setUid( getUid() );
        return triggerDefinition;
    }

    /**
     * Get a summary of the trigger. See {@link TriggerFactory#getSummary} for more details.
     *
     * @return the summary
     */
    public SummaryInfo getSummary()
    {
        // The factory is looked up by extension name, so a summary needs a TriggerFactory
        // registered under that exact name.
        TriggerFactory<?> factory = ServerPluginManager.getInstance().getSingleInstanceByName( TriggerFactory.class, getExtensionName(), false );
        return factory.getSummary( this );
    }

}
