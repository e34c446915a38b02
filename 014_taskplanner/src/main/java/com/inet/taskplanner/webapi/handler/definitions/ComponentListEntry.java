package com.inet.taskplanner.webapi.handler.definitions;

import com.inet.annotations.JsonData;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Short information about an available component.
 */
@JsonData
public class ComponentListEntry {

    @Schema(description = "The extension name (ID) of the component.", example = "trigger.time")
    private String id;

    @Schema(description = "The display name of the component.", example = "Time")
    private String name;

    @Schema(description = "The description of the component.")
    private String description;

    /**
     * Creates a new instance.
     *
     * @param id          the extension name
     * @param name        the display name
     * @param description the description
     */
    public ComponentListEntry( String id, String name, String description ) {
        this.id = id;
        this.name = name;
        this.description = description;
    }
}
