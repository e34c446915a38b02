package com.inet.taskplanner.webapi.handlers.viewtask;

import com.inet.annotations.JsonData;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;
import com.inet.taskplanner.webapi.TaskPlannerWebAPIServerPlugin;

import java.util.Map;

/**
 * Description of one trigger with all important properties.
 */
@JsonData
public class TriggerDescription {

    private String id;

    private Map<String, String> properties;

    private TriggerDescription() {
        // for construction, e.g. server json creation
    }


    /**
     * Constructs a TriggerDescription for the given TriggerDefinition.
     *
     * @param trigger to construct description of
     * @return TriggerDescription containing all important information about the given TriggerDefinition
     */
    public static TriggerDescription from( TriggerDefinition trigger ) {
        TriggerDescription desc = new TriggerDescription();
        desc.id = trigger.getExtensionName();
        desc.properties = trigger.getProperties();

        return desc;
    }


    /**
     * Transforms the given TriggerDescription into a TriggerDefinition.
     *
     * @param trigger to construct TriggerDefinition for
     * @param taskId identifying the task for validation purpose
     *
     * @return created TriggerDefinition which always is not null
     */
    public static TriggerDefinition toTrigger( TriggerDescription trigger, GUID taskId ) {
        // The factory is looked up by the extension name held in id.
        TriggerFactory<?> triggerFactory =
            ServerPluginManager.getInstance().getSingleInstanceByName( TriggerFactory.class, trigger.id, false );
        if( triggerFactory == null ) {
            throw new ClientMessageException( "Unknown trigger: " + trigger.id );
        }

        TriggerInfo triggerInfo = triggerFactory.getInformation( taskId );
        // Adds the factory's default value for every field the client omitted, writing into
        // trigger.properties itself. The map must be non-null and mutable.
        for( Field field : triggerInfo.getFields() ) {
            if( !trigger.properties.containsKey( field.getKey() ) ) {
                trigger.properties.put( field.getKey(), field.getValue() );
            }
        }

        TriggerDefinition definition = new TriggerDefinition( trigger.id, trigger.properties );

        try {
            // Triggers are validated with the task id only. Unlike jobs and result actions, no
            // series is involved.
            triggerFactory.validate( definition, taskId );
        } catch( ValidationException e ) {
            TaskPlannerWebAPIServerPlugin.LOGGER.debug( e );
            throw new ClientMessageException( e.getMessage() );
        }

        return definition;
    }
}
