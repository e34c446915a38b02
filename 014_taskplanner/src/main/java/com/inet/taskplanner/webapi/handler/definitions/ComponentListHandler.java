/*
 * Lists the components of one kind, such as triggers or jobs, by asking the plugin manager for
 * every registration of the factory class given to the constructor. handle reads the optional
 * systemTask query parameter and passes it to collectComponents. collectComponents skips
 * unavailable factories and, when requested, factories without system task support. It turns each
 * remaining factory's info into an entry with id, display name and description. The type name
 * doubles as the handler name and the suffix of the help page key.
 */
package com.inet.taskplanner.webapi.handler.definitions;

import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.annotation.Description;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.taskplanner.server.api.common.AbstractFactory;
import com.inet.taskplanner.server.api.common.AbstractInfo;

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
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handler for {@code GET /{type}} that lists all available components of a given type.
 * Registered with a generic sub-handler (e.g. {@link TriggerDetailHandler}) for {@code /{id}}.
 * Path pattern: {@code definitions/{type}/{id}/}.
 */
@Description(description = "Lists all available components of this type along with their IDs, names, and descriptions. " +
        "Use the component ID as the next path segment for detailed information including an example JSON representation.",
        summary = "List available components")
public class ComponentListHandler extends RequestHandler<Void, List<ComponentListEntry>> {

    /**
     * Each registration found under this class is cast to AbstractFactory, so every registration
     * under it must extend that type or the cast throws ClassCastException.
     */
    private final Class<?> factoryClass;

    /**
     * Creates a new instance for the given component type and factory class.
     *
     * @param typeName     the URL path segment (e.g. {@code "triggers"})
     * @param factoryClass the factory interface class to query for available components
     */
    public ComponentListHandler( @Nonnull String typeName, @Nonnull Class<?> factoryClass ) {
        // The type name becomes the handler name, used as the path segment and by getHelpPageKey.
        super( typeName );
        this.factoryClass = factoryClass;
    }

    @Operation(method = "GET", summary = "List available components",
            description = "Returns a list of all available components of this type, each with its ID, display name, and description.",
            parameters = {
                    @Parameter(name = "systemTask", description = "Set to true to include only components that support system tasks.", in = ParameterIn.QUERY, schema = @Schema(type = "boolean", example = "true"))
            },
            responses = {
                    @ApiResponse(responseCode = "200", description = "Components listed successfully",
                            content = @Content(schema = @Schema(implementation = ComponentListEntry[].class),
                                    examples = @ExampleObject(name = "Component List",
                                            summary = "A list of available components",
                                            value = "[{\"id\":\"trigger.time\",\"name\":\"Time Trigger\",\"description\":\"Executes the task at a specified time or interval.\"}]")))
            })
    @Override
    public List<ComponentListEntry> handle( @Nonnull HttpServletRequest request,
                                            @Nonnull HttpServletResponse response,
                                            @Nullable Void data,
                                            boolean canWrite ) throws IOException {
        // Boolean.parseBoolean yields true only for "true" in any letter case. A missing parameter
        // (null) or a value such as "1" or "yes" yields false, so every available component is
        // listed.
        boolean systemTask = Boolean.parseBoolean( request.getParameter( "systemTask" ) );
        return collectComponents( systemTask );
    }

    /**
     * Entries follow the order of the plugin manager's list; with no registrations the result is
     * an empty list, not null.
     */
    private List<ComponentListEntry> collectComponents( boolean systemTask ) {
        List<ComponentListEntry> components = new ArrayList<>();
        List<?> factories = ServerPluginManager.getInstance().get( factoryClass );
        for( Object factoryObj : factories ) {
            AbstractFactory factory = (AbstractFactory)factoryObj;
            // Unavailable factories are dropped whatever systemTask says.
            if( !factory.isAvailable() ) {
                continue;
            }
            // For example, with systemTask=true, a factory returning false from
            // isSupportedForSystemTasks is skipped, while with systemTask=false it is kept.
            if( systemTask && !factory.isSupportedForSystemTasks() ) {
                continue;
            }
            AbstractInfo info = factory.getInformation( null );
            components.add( new ComponentListEntry( info.getExtensionName(), info.getDisplayName(), info.getDescription() ) );
        }
        return components;
    }

    /**
     * Answers false for every request; the Void data type means no payload is read.
     */
    @Override
    public boolean isMethodAllowedForData( @Nonnull HttpServletRequest request ) {
        return false;
    }

    @Override
    public String getHelpPageKey() {
        // For the handler named "triggers" this yields "taskplanner-webapi.definitions.triggers".
        return "taskplanner-webapi.definitions." + getName();
    }
}
