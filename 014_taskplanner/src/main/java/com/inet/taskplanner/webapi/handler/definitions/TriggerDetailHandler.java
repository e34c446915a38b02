/*
 * Serves the detail view of one trigger component, chosen by the extension name given in the
 * current path token. Both typeFor and handle look up the TriggerFactory of that name in the
 * server plugin manager, and both answer a missing or unavailable factory as not found. For an
 * available factory, handle reads the TriggerInfo and has ActionInfoMapper derive example property
 * values. Those values go into a TriggerDefinition, which becomes a TriggerDescription, returned
 * together with the trigger's name, description and field list. No state is held between calls;
 * each request performs its own lookup.
 */
package com.inet.taskplanner.webapi.handler.definitions;

import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.annotation.Description;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;
import com.inet.taskplanner.webapi.handler.guid.viewtask.TriggerDescription;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handler to serve detail information about a single trigger component.
 */
@Description( description = """
        Provides detailed information about a specific trigger component, including its name, description, and an example JSON representation for use with the task import API.""",
        summary = "Get trigger definition details" )
public class TriggerDetailHandler extends RequestHandler.WithCurrentPathToken<Void, TriggerDefinitionDetail, String> {

    /**
     * Constructor.
     */
    public TriggerDetailHandler() {
        // Registers under the name "trigger-detail", separate from the job and series detail
        // handler names.
        super( "trigger-detail" );
    }

    /**
     * Find the ID of a trigger extension.
     *
     * @param id The ID path-token parameter (the extension name).
     * @return the name of the trigger as an identifier or null if not found or not available.
     */
    @Override
    public String typeFor( String id ) {
        // Shares the lookup and availability rule with handle, so an id that passes here is also
        // served by handle.
        TriggerFactory factory = ServerPluginManager.getInstance().getSingleInstanceByName(TriggerFactory.class,
                id, false);
        // An absent or unavailable factory maps to null; a usable one maps back to the id it was
        // found by.
        return factory != null && factory.isAvailable() ? id : null;
    }

    /**
     * Documentation-only OpenAPI metadata; the response example is hand-written text, not output
     * computed from a trigger.
     */
    @Operation(
            method = "GET",
            summary = "Get trigger definition details",
            description = "Returns detailed information about the specified trigger, including an example JSON representation for use with the task import API.",
            parameters = {
                    @Parameter(
                            name = "id",
                            description = "The extension name (ID) of the trigger component.",
                            in = ParameterIn.PATH,
                            required = true,
                            schema = @Schema(type = "string", example = "trigger.time")
                    )
            },
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Trigger details retrieved successfully",
                            content = @Content(
                                    schema = @Schema(implementation = TriggerDefinitionDetail.class),
                                    examples = @ExampleObject(
                                            name = "Trigger Definition Detail",
                                            summary = "Detailed information about a trigger component",
                                            value = "{\"id\":\"trigger.time\",\"name\":\"Time Trigger\",\"description\":\"Executes the task at a specified time or interval.\",\"example\":{\"id\":\"trigger.time\",\"properties\":{\"start.day\":\"1716854400000\",\"start.time\":\"1716854400000\",\"repeat.select\":\"NONE\"}},\"fields\":[{\"key\":\"start.day\",\"type\":\"DATE\",\"label\":\"Start Date\"}]}"
                                    )
                            )
                    ),
                    @ApiResponse(responseCode = "404", description = "No trigger found with the given ID.")
            }
    )
    @Override
    public TriggerDefinitionDetail handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                           @Nullable Void data, @Nullable String id, boolean forData ) throws IOException {
        // With no path token there is nothing to look up, so the response is the same not-found as
        // for an unknown trigger.
        if( id == null ) {
            ResponseWriter.notFound(response);
            return null;
        }

        // Repeats typeFor's lookup, since typeFor returns the id string and not the factory
        // instance.
        TriggerFactory<?> factory = ServerPluginManager.getInstance().getSingleInstanceByName(TriggerFactory.class, id, false);
        // Both failure cases produce the documented 404 and a null result, so no detail object is
        // built.
        if( factory == null || !factory.isAvailable() ) {
            ResponseWriter.notFound(response);
            return null;
        }

        TriggerInfo triggerInfo = factory.getInformation(null);
        // The derived values become the example's properties; the documented trigger.time sample
        // holds start.day, start.time and repeat.select entries.
        Map<String, String> map = ActionInfoMapper.createExampleProperties(triggerInfo);
        // The example definition carries the id from the request, whereas the detail's first
        // argument is TriggerInfo's extension name.
        TriggerDescription example = TriggerDescription.from(new TriggerDefinition(id, map));
        return new TriggerDefinitionDetail(triggerInfo.getExtensionName(), triggerInfo.getDisplayName(),
                triggerInfo.getDescription(), example, triggerInfo.getFields() );
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public boolean isMethodAllowedForData( @Nonnull HttpServletRequest request ) {
        // Returning false for every request matches the Void data type, so no body is read for
        // this endpoint.
        return false;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public String getHelpPageKey() {
        // Help page key for trigger details, following the same definitions pattern as the job and
        // series handlers.
        return "taskplanner-webapi.definitions.triggers.detail";
    }
}
