package com.inet.taskplanner.webapi.handler.definitions;

import com.inet.annotations.JsonData;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.webapi.handler.guid.viewtask.JobDescription;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Detailed information about a job component including its fields and example.
 */
@JsonData
public class JobDefinitionDetail {

    /**
     * Holds the extension name the job's info reports. It is serialized under this field name, so
     * renaming it changes the JSON key.
     */
    @Schema(description = "The extension name (ID) of the job.", example = "job.maintenance")
    private String id;

    @Schema(description = "The display name of the job.", example = "Maintenance Mode")
    private String name;

    @Schema(description = "The description of the job.", example = "Enables or disables the maintenance mode of the server.")
    private String description;

    /**
     * A sample in the same shape that task import/export uses for a job, so clients can paste it
     * into a task definition.
     */
    @Schema(description = "An example JSON representation of this job as used in the task import/export API.")
    private JobDescription example;

    @Schema(description = "The list of configurable properties (fields) for this job, including their types, labels, default values, valid choices, and visibility conditions.")
    private List<Field> fields;

    /**
     * Creates a new instance.
     *
     * @param id          the extension name
     * @param name        the display name
     * @param description the description
     * @param example     example JSON
     * @param fields      the field definitions
     */
    public JobDefinitionDetail( String id, String name, String description, JobDescription example,
                                List<Field> fields ) {
        // No validation or defensive copying; nulls pass through to the getters and the serialized
        // output.
        this.id = id;
        this.name = name;
        this.description = description;
        this.example = example;
        this.fields = fields;
    }

    /**
     * Gets the extension name (ID).
     *
     * @return the ID
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the display name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the description.
     *
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Gets the example JSON definition.
     *
     * @return the example
     */
    public JobDescription getExample() {
        return example;
    }

    /**
     * Gets the field definitions.
     *
     * @return the fields
     */
    public List<Field> getFields() {
        // Returns the same list instance that was given to the constructor.
        return fields;
    }
}
