package com.inet.taskplanner.webapi.handler.definitions;

import com.inet.plugin.webapi.api.annotation.Description;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Root handler for {@code definitions/} that lists the available component types
 * (triggers, jobs, series, actions) and delegates further requests to appropriate sub-handlers.
 * <p>
 * This handler provides read-only information about how triggers, jobs, series, and result actions
 * are structured. It is useful for understanding the available components and their example JSON structures.
 * <p>
 * Path hierarchy:
 * <ul>
 *   <li>{@code definitions/} - lists available component types</li>
 *   <li>{@code definitions/triggers/} - lists available trigger types</li>
 *   <li>{@code definitions/triggers/{id}/} - details of a specific trigger</li>
 *   <li>{@code definitions/jobs/} - lists available job types</li>
 *   <li>{@code definitions/jobs/{id}/} - details of a specific job</li>
 *   <li>{@code definitions/series/} - lists available series types</li>
 *   <li>{@code definitions/series/{id}/} - details of a specific series</li>
 *   <li>{@code definitions/actions/} - lists available result action types</li>
 *   <li>{@code definitions/actions/{id}/} - details of a specific result action</li>
 * </ul>
 */
@Description(description = "Provides read-only information about available Task Planner components (triggers, jobs, series, actions), " +
        "including example JSON for use with the import API.",
        summary = "List available component definitions")
public class DefinitionsHandler extends RequestHandler<Void, List<DefinitionsContextEntry>> {

    /**
     * Creates a new instance and registers the sub-handlers.
     */
    public DefinitionsHandler() {
        // The name "definitions" is the root path segment. The sub-handlers' help keys extend the
        // key returned below.
        super( "definitions" );

        // Each component type gets a list handler at its own path segment, plus a generic detail
        // handler that takes the following segment as the component ID. These segment names must
        // match the context names returned by createContexts, which are written out separately.
        ComponentListHandler triggersList = new ComponentListHandler( "triggers", TriggerFactory.class );
        triggersList.setGenericRequestHandler( new TriggerDetailHandler() );
        registerRequestHandler( triggersList );

        ComponentListHandler jobsList = new ComponentListHandler( "jobs", JobFactory.class );
        jobsList.setGenericRequestHandler( new JobDetailHandler() );
        registerRequestHandler( jobsList );

        ComponentListHandler seriesList = new ComponentListHandler( "series", SeriesFactory.class );
        seriesList.setGenericRequestHandler( new SeriesDetailHandler() );
        registerRequestHandler( seriesList );

        // Result actions are listed under "actions" while their factory interface is
        // ResultActionFactory. Clients only see the segment name.
        ComponentListHandler actionsList = new ComponentListHandler( "actions", ResultActionFactory.class );
        actionsList.setGenericRequestHandler( new ActionDetailHandler() );
        registerRequestHandler( actionsList );
    }

    @Operation(method = "GET", summary = "List available definition contexts",
            description = "Returns the available definition sub-contexts (triggers, jobs, series, actions) " +
                    "with their names and descriptions.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Contexts listed successfully",
                            content = @Content(schema = @Schema(implementation = DefinitionsContextEntry[].class),
                                    examples = @ExampleObject(name = "Definition Contexts",
                                            summary = "List of available definition sub-contexts",
                                            value = "[{\"name\":\"triggers\",\"description\":\"Available trigger types and their example definitions.\"}," +
                                                    "{\"name\":\"jobs\",\"description\":\"Available job types and their example definitions.\"}," +
                                                    "{\"name\":\"series\",\"description\":\"Available series types and their example definitions.\"}," +
                                                    "{\"name\":\"actions\",\"description\":\"Available result action types and their example definitions.\"}]")))
            })
    @Override
    public List<DefinitionsContextEntry> handle( @Nonnull HttpServletRequest request,
                                                 @Nonnull HttpServletResponse response,
                                                 @Nullable Void data,
                                                 boolean canWrite ) throws IOException {
        // The answer is a fixed list and does not depend on the registered sub-handlers. Adding a
        // component type needs both a registration in the constructor and an entry here.
        return createContexts();
    }

    private static List<DefinitionsContextEntry> createContexts() {
        // A new fixed-size list is built on every call. The entries follow the registration order:
        // triggers, jobs, series, actions.
        return Arrays.asList(
                new DefinitionsContextEntry( "triggers", "Available trigger types and their example definitions." ),
                new DefinitionsContextEntry( "jobs", "Available job types and their example definitions." ),
                new DefinitionsContextEntry( "series", "Available series types and their example definitions." ),
                new DefinitionsContextEntry( "actions", "Available result action types and their example definitions." ) );
    }

    @Override
    public boolean isMethodAllowedForData( @Nonnull HttpServletRequest request ) {
        // Read-only root; no request body is accepted.
        return false;
    }

    @Override
    public String getHelpPageKey() {
        // Also serves as the prefix of the list handlers' keys, which append their type name, for
        // example ".jobs".
        return "taskplanner-webapi.definitions";
    }
}
