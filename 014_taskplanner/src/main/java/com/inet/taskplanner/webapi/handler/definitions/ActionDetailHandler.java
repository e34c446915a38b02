/*
 * Serves details for one result action component, named by the path segment that follows the
 * action list. The framework first calls typeFor with the rest of the path; the id it returns is
 * passed to handle. handle resolves the factory again, reads its info, builds example properties
 * through ActionInfoMapper and wraps them in a ResultActionDefinition converted to a
 * ResultActionDescription. These are returned together with the info's name, description and
 * fields as an ActionDefinitionDetail. Unknown or unavailable ids get a 404 response and a null
 * result.
 */
package com.inet.taskplanner.webapi.handler.definitions;

import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.annotation.Description;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.webapi.handler.guid.viewtask.ResultActionDescription;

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
 * Handler for {@code GET /{id}} below the result action list.
 * Returns detailed information about a specific result action component including its fields and an example JSON.
 */
@Description(description = "Provides detailed information about a specific result action component, including its name, " +
        "description, and an example JSON representation for use with the task import API.",
        summary = "Get result action definition details")
public class ActionDetailHandler extends RequestHandler.WithCurrentPathToken<Void, ActionDefinitionDetail, String> {

    /**
     * Creates a new instance.
     */
    public ActionDetailHandler() {
        // Registers the handler under the name "action-detail"; the help page key below is fixed
        // and does not use this name.
        super( "action-detail" );
    }

    /**
     * Returns pathRest unchanged only when a result action factory is registered under that exact
     * name and reports itself available; otherwise it returns null.
     */
    @Override
    public String typeFor( String pathRest ) {
        ResultActionFactory factory = ServerPluginManager.getInstance().getSingleInstanceByName( ResultActionFactory.class, pathRest, false );
        if( factory != null && factory.isAvailable() ) {
            return pathRest;
        }
        return null;
    }

    @Operation(method = "GET", summary = "Get result action definition details",
            description = "Returns detailed information about the specified result action, including an example JSON " +
                    "representation for use with the task import API.",
            parameters = {
                    @Parameter(name = "id", description = "The extension name (ID) of the result action component.",
                            in = ParameterIn.PATH, required = true, schema = @Schema(type = "string", example = "resultAction.email"))
            },
            responses = {
                    @ApiResponse(responseCode = "200", description = "Result action details retrieved successfully",
                            content = @Content(schema = @Schema(implementation = ActionDefinitionDetail.class),
                                    examples = @ExampleObject(name = "Result Action Definition Detail",
                                            summary = "Detailed information about a result action component",
                                            value = "{\"id\":\"resultAction.email\",\"name\":\"Send Email\"," +
                                                    "\"description\":\"Sends an email with the job results to configured recipients.\"," +
                                                    "\"example\":{\"id\":\"resultAction.email\",\"properties\":{\"subject\":\"Report\",\"to\":\"user@example.com\"}," +
                                                    "\"executionqualification\":\"ALWAYS\"},\"fields\":[{\"key\":\"subject\",\"type\":\"TEXTFIELD\",\"label\":\"Subject\"}]}"))),
                    @ApiResponse(responseCode = "404", description = "No result action found with the given ID.")
            })
    @Override
    public ActionDefinitionDetail handle( @Nonnull HttpServletRequest request,
                                          @Nonnull HttpServletResponse response,
                                          @Nullable Void data,
                                          @Nullable String id,
                                          boolean canWrite ) throws IOException {
        // A null id means no token was resolved for the path, so the request is answered with 404
        // and no body object.
        if( id == null ) {
            ResponseWriter.notFound( response );
            return null;
        }

        // The lookup is repeated here instead of trusting typeFor, so handle also answers 404 by
        // itself when the id names no factory or an unavailable one.
        ResultActionFactory<?> factory = ServerPluginManager.getInstance().getSingleInstanceByName( ResultActionFactory.class, id, false );
        if( factory == null || !factory.isAvailable() ) {
            ResponseWriter.notFound( response );
            return null;
        }

        // Information is fetched with a null argument, the same way ComponentListHandler fetches
        // it for the list entries.
        ResultActionInfo info = factory.getInformation( null );
        // The example properties come from the info alone. The requested id is paired with them in
        // a definition and converted into the same description shape the import/export API uses,
        // with an id and a properties map.
        Map<String, String> exampleMap = ActionInfoMapper.createExampleProperties( info );
        ResultActionDescription exampleDescription = ResultActionDescription.from( new ResultActionDefinition( id, exampleMap ) );
        // The returned id is the info's extension name, not the raw path token.
        return new ActionDefinitionDetail( info.getExtensionName(), info.getDisplayName(), info.getDescription(),
                                           exampleDescription, info.getFields() );
    }

    /**
     * Answers false for every request; the handler's data type is Void, so no request payload is
     * read.
     */
    @Override
    public boolean isMethodAllowedForData( @Nonnull HttpServletRequest request ) {
        return false;
    }

    /**
     * A fixed key, independent of the registered name.
     */
    @Override
    public String getHelpPageKey() {
        return "taskplanner-webapi.definitions.actions.detail";
    }
}
