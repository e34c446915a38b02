package com.inet.taskplanner.webapi.handler.definitions;

import com.inet.annotations.JsonData;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.webapi.handler.guid.viewtask.TriggerDescription;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Detailed information about a trigger component including its fields and example.
 */
@JsonData
public class TriggerDefinitionDetail {

    /**
     * Holds the extension name reported by the trigger's info. It is a JSON field, so renaming it
     * changes the response key.
     */
    @Schema(description = "The extension name (ID) of the trigger.", example = "trigger.time")
    private String id;

    @Schema(description = "The display name of the trigger.", example = "Time Trigger")
    private String name;

    @Schema(description = "The description of the trigger.", example = "Executes the task at a specified time or interval.")
    private String description;

    /**
     * A sample in the shape task import/export expects for a trigger, meant to be copied into a
     * task definition.
     */
    @Schema(description = "An example JSON representation of this trigger as used in the task import/export API.")
    private TriggerDescription example;

    @Schema(description = "The list of configurable properties (fields) for this trigger, including their types, labels, default values, valid choices, and visibility conditions.")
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
    public TriggerDefinitionDetail( String id, String name, String description, TriggerDescription example,
                                    List<Field> fields ) {
        // Values are stored as passed, with no null checks, and the list is kept without copying.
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
    public TriggerDescription getExample() {
        return example;
    }

    /**
     * Gets the field definitions.
     *
     * @return the fields
     */
    public List<Field> getFields() {
        // Returns the list given to the constructor, not a copy.
        return fields;
    }
}
