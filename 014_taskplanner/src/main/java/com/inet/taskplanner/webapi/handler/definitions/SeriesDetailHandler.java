/*
 * Serves the detail view of one series component, identified by the extension name carried in the
 * current path token. Both typeFor and handle resolve that name to a SeriesFactory through the
 * server plugin manager, and both treat a missing or unavailable factory as not found. When one is
 * found, handle takes its SeriesInfo and lets ActionInfoMapper produce sample property values. It
 * wraps those in a SeriesDefinition, converts that to a SeriesDescription, and returns it together
 * with the display name, description and fields. The class keeps no state, so every request looks
 * the factory up anew.
 */
package com.inet.taskplanner.webapi.handler.definitions;

import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.annotation.Description;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.series.SeriesInfo;
import com.inet.taskplanner.webapi.handler.guid.viewtask.SeriesDescription;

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
 * Handler to serve detail information about a single series component.
 */
@Description( description = """
        Provides detailed information about a specific series component, including its name, description, and an example JSON representation for use with the task import API.""",
        summary = "Get series definition details" )
public class SeriesDetailHandler extends RequestHandler.WithCurrentPathToken<Void, SeriesDefinitionDetail, String> {

    /**
     * Constructor.
     */
    public SeriesDetailHandler() {
        // Passes the name "series-detail" to the base class, distinct from the job and trigger
        // handler names.
        super( "series-detail" );
    }

    /**
     * Find the ID of a series extension.
     *
     * @param id The ID path-token parameter (the extension name).
     * @return the name of the series as an identifier or null if not found or not available.
     */
    @Override
    public String typeFor( String id ) {
        // Uses the same lookup and availability test as handle, so both agree on which ids exist.
        SeriesFactory factory = ServerPluginManager.getInstance().getSingleInstanceByName(SeriesFactory.class,
                id, false);
        // Returns the id itself as the identifier when the factory is present and available, else
        // null.
        return factory != null && factory.isAvailable() ? id : null;
    }

    /**
     * The OpenAPI annotation is documentation only; its example JSON is a literal, not generated
     * from a factory.
     */
    @Operation(
            method = "GET",
            summary = "Get series definition details",
            description = "Returns detailed information about the specified series, including an example JSON representation for use with the task import API.",
            parameters = {
                    @Parameter(
                            name = "id",
                            description = "The extension name (ID) of the series component.",
                            in = ParameterIn.PATH,
                            required = true,
                            schema = @Schema(type = "string", example = "series.json")
                    )
            },
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Series details retrieved successfully",
                            content = @Content(
                                    schema = @Schema(implementation = SeriesDefinitionDetail.class),
                                    examples = @ExampleObject(
                                            name = "Series Definition Detail",
                                            summary = "Detailed information about a series component",
                                            value = "{\"id\":\"series.json\",\"name\":\"JSON Series\",\"description\":\"Executes the task for each element of a JSON array.\",\"example\":{\"id\":\"series.json\",\"properties\":{\"url\":\"file:///path/to/data.json\"}},\"fields\":[{\"key\":\"url\",\"type\":\"TEXTFIELD\",\"label\":\"URL\"}]}"
                                    )
                            )
                    ),
                    @ApiResponse(responseCode = "404", description = "No series found with the given ID.")
            }
    )
    @Override
    public SeriesDefinitionDetail handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                          @Nullable Void data, @Nullable String id, boolean forData ) throws IOException {
        // A missing path token gets the same not-found answer as an unknown series id.
        if( id == null ) {
            ResponseWriter.notFound(response);
            return null;
        }

        // The factory is fetched again here because typeFor hands back only the id, not the
        // factory.
        SeriesFactory<?> factory = ServerPluginManager.getInstance().getSingleInstanceByName(SeriesFactory.class, id, false);
        // Unavailable factories are treated as absent, so they are answered with not-found rather
        // than a partial detail.
        if( factory == null || !factory.isAvailable() ) {
            ResponseWriter.notFound(response);
            return null;
        }

        SeriesInfo seriesInfo = factory.getInformation(null);
        // These sample values fill the example's properties; the documented sample for series.json
        // shows a single url entry.
        Map<String, String> map = ActionInfoMapper.createExampleProperties(seriesInfo);
        // The requested id, not SeriesInfo's extension name, becomes the id inside the example
        // definition.
        SeriesDescription example = SeriesDescription.from(new SeriesDefinition(id, map));
        return new SeriesDefinitionDetail(seriesInfo.getExtensionName(), seriesInfo.getDisplayName(),
                seriesInfo.getDescription(), example, seriesInfo.getFields() );
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public boolean isMethodAllowedForData( @Nonnull HttpServletRequest request ) {
        // No request data is accepted, consistent with the Void data type parameter.
        return false;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public String getHelpPageKey() {
        // Key of the help page for this endpoint, using "series" in the shared definitions naming
        // pattern.
        return "taskplanner-webapi.definitions.series.detail";
    }
}
