package com.inet.taskplanner.webapi.handler.definitions;

import com.inet.annotations.JsonData;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.webapi.handler.guid.viewtask.ResultActionDescription;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Detailed information about a result action component including its fields and example.
 */
@JsonData
public class ActionDefinitionDetail {

    /**
     * Taken from the component's own info by the detail handler, so it is the extension name the
     * factory reports, not the path segment of the request.
     */
    @Schema(description = "The extension name (ID) of the result action.", example = "resultAction.email")
    private String id;

    @Schema(description = "The display name of the result action.", example = "Send Email")
    private String name;

    @Schema(description = "The description of the result action.", example = "Sends an email with the job results to configured recipients.")
    private String description;

    /**
     * A sample built from the component's info and wrapped as a result action definition, so it
     * matches the format the import/export API reads.
     */
    @Schema(description = "An example JSON representation of this result action as used in the task import/export API.")
    private ResultActionDescription example;

    @Schema(description = "The list of configurable properties (fields) for this result action, including their types, labels, default values, valid choices, and visibility conditions.")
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
    public ActionDefinitionDetail( String id, String name, String description, ResultActionDescription example,
                                   List<Field> fields ) {
        // Every value is stored exactly as passed, without null checks or copies; the fields list
        // is the caller's list.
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
    public ResultActionDescription getExample() {
        return example;
    }

    /**
     * Gets the field definitions.
     *
     * @return the fields
     */
    public List<Field> getFields() {
        // Returns the stored list itself, not a copy.
        return fields;
    }
}
