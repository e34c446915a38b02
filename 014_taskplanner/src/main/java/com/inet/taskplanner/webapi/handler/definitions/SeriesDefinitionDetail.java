package com.inet.taskplanner.webapi.handler.definitions;

import com.inet.annotations.JsonData;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.webapi.handler.guid.viewtask.SeriesDescription;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Detailed information about a series component including its fields and example.
 */
@JsonData
public class SeriesDefinitionDetail {

    /**
     * Holds the extension name reported by the series' info. Being a JSON field, renaming it
     * changes the response key.
     */
    @Schema(description = "The extension name (ID) of the series.", example = "series.json")
    private String id;

    @Schema(description = "The display name of the series.", example = "JSON Series")
    private String name;

    @Schema(description = "The description of the series.", example = "Executes the task for each element of a JSON array.")
    private String description;

    /**
     * A sample in the shape task import/export expects for a series, meant to be copied into a
     * task definition.
     */
    @Schema(description = "An example JSON representation of this series as used in the task import/export API.")
    private SeriesDescription example;

    @Schema(description = "The list of configurable properties (fields) for this series, including their types, labels, default values, valid choices, and visibility conditions.")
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
    public SeriesDefinitionDetail( String id, String name, String description, SeriesDescription example,
                                   List<Field> fields ) {
        // Values are kept as passed; nothing is checked for null and the list is not copied.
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
    public SeriesDescription getExample() {
        return example;
    }

    /**
     * Gets the field definitions.
     *
     * @return the fields
     */
    public List<Field> getFields() {
        // Returns the stored list, not a copy, so changes to it show in later serialization.
        return fields;
    }
}
