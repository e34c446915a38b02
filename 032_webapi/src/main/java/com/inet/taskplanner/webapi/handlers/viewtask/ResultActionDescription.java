/*
 * Converts between a task's stored result action definitions and the JSON description the web API
 * sends and receives. `from` copies the extension name, properties and execution qualification of
 * a definition. `toResultActionDefinition` goes the other way. It looks up the factory registered
 * under the description's id, fills in any field the client left out with the factory's value, and
 * validates the result against the task's series. An unknown id or a failed validation becomes a
 * ClientMessageException carrying the message for the client.
 */
package com.inet.taskplanner.webapi.handlers.viewtask;

import com.inet.annotations.JsonData;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.action.ExecutionQualification;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.webapi.TaskPlannerWebAPIServerPlugin;

import java.util.Map;

/**
 * Description of one result action.
 *
 * @see JobDescription
 */
@JsonData
public class ResultActionDescription {

    private String id;

    private Map<String, String> properties;

    /**
     * Defaults to ALWAYS, so a description read from JSON without this property still carries a
     * qualification; `from` replaces it with the definition's own value.
     */
    private ExecutionQualification executionqualification = ExecutionQualification.ALWAYS;

    private ResultActionDescription() {
        // for json creation
    }


    /**
     * Constructs ResultActionDescription for the given ResultActionDefinition.
     *
     * @param resultAction to construct description for
     * @return the ResultActionDescription for the given ResultActionDefinition
     */
    public static ResultActionDescription from( ResultActionDefinition resultAction ) {
        ResultActionDescription desc = new ResultActionDescription();
        desc.id = resultAction.getExtensionName();
        desc.properties = resultAction.getProperties();
        desc.executionqualification = resultAction.getExecutionQualification();

        return desc;
    }


    /**
     * Transforms the given ResultActionDescription into a ResultActionDefinition.
     *
     * @param resultAction to be transformed into ResultActionDefinition
     * @param id of the corresponding task
     * @param seriesDefinition corresponding to id
     * @return ResultActionDefinition for the given ResultActionDescription
     */
    public static ResultActionDefinition toResultActionDefinition( ResultActionDescription resultAction,
                                                                   GUID id,
                                                                   SeriesDefinition seriesDefinition ) {
        ResultActionFactory<?> factory = ServerPluginManager.getInstance()
            .getSingleInstanceByName( ResultActionFactory.class, resultAction.id, false );
        if( factory == null ) {
            // The id comes straight from the client, so a name with no registered factory is
            // reported back rather than turned into a definition.
            throw new ClientMessageException( "Unknown result action: " + resultAction.id );
        }

        ResultActionInfo info = factory.getInformation( id );
        // Only keys missing from the properties get filled, so any value the client sent is kept.
        // If the factory lists fields a and b and the client sent only a, then b is added with the
        // field's value. This writes into the description's own map, so a description whose
        // properties are null fails here with a NullPointerException.
        for( Field field : info.getFields() ) {
            if( !resultAction.properties.containsKey( field.getKey() ) ) {
                resultAction.properties.put( field.getKey(), field.getValue() );
            }
        }

        ResultActionDefinition resultActionDefinition =
            new ResultActionDefinition( resultAction.id, resultAction.properties );
        // The qualification is set before validation, so the factory checks the complete
        // definition.
        resultActionDefinition.setExecutionQualification( resultAction.executionqualification );
        try {
            factory.validate( resultActionDefinition, seriesDefinition, id );
        } catch( ValidationException e ) {
            // The full exception is logged only at debug level; the client sees just its message.
            TaskPlannerWebAPIServerPlugin.LOGGER.debug( e );
            throw new ClientMessageException( e.getMessage() );
        }
        return resultActionDefinition;
    }
}
