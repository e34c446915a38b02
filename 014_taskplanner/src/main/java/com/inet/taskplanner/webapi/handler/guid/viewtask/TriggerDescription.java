/*
 * Maps a trigger to and from its web form: an extension name used as the id, plus a string
 * property map. toTrigger looks up the TriggerFactory registered under that name. It fills in the
 * factory's default values for missing fields, builds the definition and validates it against the
 * task id. An unknown name or a failed validation becomes a ClientMessageException.
 */
package com.inet.taskplanner.webapi.handler.guid.viewtask;

import com.inet.annotations.JsonData;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

@Schema( description = "Container for information about a single trigger." )
@JsonData
public class TriggerDescription
{

    @Schema( description = "Unique identifier of the trigger.", example = "trigger123" )
    private String id;

    @Schema( description = "Properties of the trigger." )
    private Map<String, String> properties;

    private TriggerDescription()
    {
    }

    public static TriggerDescription from( TriggerDefinition trigger )
    {
        TriggerDescription description = new TriggerDescription();
        // The id holds the trigger's extension name, so two triggers of the same kind share the
        // same id.
        description.id = trigger.getExtensionName();
        description.properties = trigger.getProperties();
        return description;
    }

    public static TriggerDefinition toTrigger( TriggerDescription triggerDescription, GUID id )
    {
        TriggerFactory factory = ServerPluginManager.getInstance().getSingleInstanceByName( TriggerFactory.class,
                                                                                            triggerDescription.id,
                                                                                            false );
        // An unregistered extension name is reported to the client with that name in the message.
        if( factory == null )
        {
            throw new ClientMessageException( "Unknown trigger: " + triggerDescription.id );
        }

        // fill in default values for all fields that were not given
        for( Field field : factory.getInformation( id ).getFields() )
        {
            // Properties must be non-null here. Only keys that are absent receive a default, so a
            // key sent with an empty value keeps it.
            if( !triggerDescription.properties.containsKey( field.getKey() ) )
            {
                // Defaults are written into the description's own map, which then becomes the
                // trigger's property map.
                triggerDescription.properties.put( field.getKey(), field.getValue() );
            }
        }

        TriggerDefinition trigger = new TriggerDefinition( triggerDescription.id, triggerDescription.properties );
        try
        {
            // The validation error's message is passed on to the client, while the full exception
            // is logged at debug level only.
            factory.validate( trigger, id );
        }
        catch( ValidationException e )
        {
            TaskPlannerServerPlugin.LOGGER.debug( e );
            throw new ClientMessageException( e.getMessage() );
        }
        return trigger;
    }

}
