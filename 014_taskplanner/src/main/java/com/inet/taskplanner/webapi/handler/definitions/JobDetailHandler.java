/*
 * Serves the detail view of one job component, identified by the extension name in the current
 * path token. Both typeFor and handle ask the server plugin manager for the JobFactory registered
 * under that name, and both treat a missing or unavailable factory as absent. For a usable
 * factory, handle reads its JobInfo and has ActionInfoMapper build sample property values. It
 * wraps those in a JobDefinition, turns that into a JobDescription, and returns it with the name,
 * description and field list. The class has no fields, so each request repeats the lookup.
 */
package com.inet.taskplanner.webapi.handler.definitions;

import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.annotation.Description;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.webapi.handler.guid.viewtask.JobDescription;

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
 * Handler to serve detail information about a single job component.
 */
@Description( description = """
        Provides detailed information about a specific job component, including its name, description, and an example JSON representation for use with the task import API.""",
        summary = "Get job definition details" )
public class JobDetailHandler extends RequestHandler.WithCurrentPathToken<Void, JobDefinitionDetail, String> {

    /**
     * Constructor.
     */
    public JobDetailHandler() {
        // Hands the handler name "job-detail" to the base class; the series and trigger handlers
        // pass their own names, so the three stay distinct.
        super( "job-detail" );
    }

    /**
     * Find the ID of a job extension.
     *
     * @param id The ID path-token parameter (the extension name).
     * @return the name of the job as an identifier or null if not found or not available.
     */
    @Override
    public String typeFor( String id ) {
        // This lookup and the availability test below match the ones in handle, so an id accepted
        // here is also one handle can serve.
        JobFactory factory = ServerPluginManager.getInstance().getSingleInstanceByName(JobFactory.class,
                id, false);
        // Yields the id unchanged only when a factory exists and reports itself available;
        // otherwise null.
        return factory != null && factory.isAvailable() ? id : null;
    }

    /**
     * This OpenAPI metadata only documents the endpoint; the sample response in it is a fixed
     * string, not computed from any factory.
     */
    @Operation(
            method = "GET",
            summary = "Get job definition details",
            description = "Returns detailed information about the specified job, including an example JSON representation for use with the task import API.",
            parameters = {
                    @Parameter(
                            name = "id",
                            description = "The extension name (ID) of the job component.",
                            in = ParameterIn.PATH,
                            required = true,
                            schema = @Schema(type = "string", example = "job.maintenance")
                    )
            },
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Job details retrieved successfully",
                            content = @Content(
                                    schema = @Schema(implementation = JobDefinitionDetail.class),
                                    examples = @ExampleObject(
                                            name = "Job Definition Detail",
                                            summary = "Detailed information about a job component",
                                            value = "{\"id\":\"job.maintenance\",\"name\":\"Maintenance Mode\",\"description\":\"Enables or disables the maintenance mode of the server.\",\"example\":{\"id\":\"job.maintenance\",\"properties\":{\"action\":\"enable\"},\"conditionproperties\":null},\"fields\":[{\"key\":\"action\",\"type\":\"SELECT\",\"label\":\"Action\"}]}"
                                    )
                            )
                    ),
                    @ApiResponse(responseCode = "404", description = "No job found with the given ID.")
            }
    )
    @Override
    public JobDefinitionDetail handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                       @Nullable Void data, @Nullable String id, boolean forData ) throws IOException {
        // A null path token can't name a component, so it gets the same not-found answer as an
        // unknown id.
        if( id == null ) {
            ResponseWriter.notFound(response);
            return null;
        }

        // The factory is looked up again rather than reusing typeFor's result, because typeFor
        // returns only the id string.
        JobFactory<?> factory = ServerPluginManager.getInstance().getSingleInstanceByName(JobFactory.class, id, false);
        // An installed but unavailable factory is hidden exactly like an absent one, matching the
        // documented 404 response.
        if( factory == null || !factory.isAvailable() ) {
            ResponseWriter.notFound(response);
            return null;
        }

        JobInfo jobInfo = factory.getInformation(null);
        // The sample map becomes the properties object of the example; in the documented sample,
        // job.maintenance yields {"action":"enable"}.
        Map<String, String> map = ActionInfoMapper.createExampleProperties(jobInfo);
        // The example is built from the requested id, while the detail's first field below comes
        // from JobInfo's extension name.
        JobDescription example = JobDescription.from(new JobDefinition(id, map));
        return new JobDefinitionDetail(jobInfo.getExtensionName(), jobInfo.getDisplayName(),
                jobInfo.getDescription(), example, jobInfo.getFields() );
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public boolean isMethodAllowedForData( @Nonnull HttpServletRequest request ) {
        // Returning false for every request fits the Void data type: this handler reads nothing
        // from a request body.
        return false;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public String getHelpPageKey() {
        // The help key follows the pattern taskplanner-webapi.definitions.<kind>.detail, with
        // "jobs" as the kind here.
        return "taskplanner-webapi.definitions.jobs.detail";
    }
}
