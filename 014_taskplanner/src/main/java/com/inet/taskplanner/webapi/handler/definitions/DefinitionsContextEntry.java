package com.inet.taskplanner.webapi.handler.definitions;

import com.inet.annotations.JsonData;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A sub path of the definitions API.
 */
@JsonData
public class DefinitionsContextEntry {

    @Schema(description = "The name of the sub path.", example = "triggers")
    private String name;

    @Schema(description = "What the sub path lists.")
    private String description;

    /**
     * Creates a new instance.
     *
     * @param name        the name of the sub path
     * @param description the description
     */
    public DefinitionsContextEntry( String name, String description ) {
        this.name = name;
        this.description = description;
    }
}
