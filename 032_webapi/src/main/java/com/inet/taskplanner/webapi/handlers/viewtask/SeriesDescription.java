package com.inet.taskplanner.webapi.handlers.viewtask;

import com.inet.annotations.JsonData;
import com.inet.taskplanner.server.api.series.SeriesDefinition;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Description of a series with all important properties
 */
@JsonData
public class SeriesDescription {

    private String id;

    private Map<String, String> properties;

    private SeriesDescription() {
        // for json creation
    }


    /**
     * Constructs a SeriesDescription for the given SeriesDefinition.
     *
     * @param series to construct description for
     * @return description for the given SeriesDefinition, never null
     */
    public static SeriesDescription from( SeriesDefinition series ) {
        SeriesDescription desc = new SeriesDescription();
        desc.id = series.getExtensionName();
        // The map is stored as the definition returns it; no copy is made here.
        desc.properties = series.getProperties();

        return desc;
    }


    /**
     * Transforms the given SeriesDescription into a SeriesDefinition.
     *
     * @param series to transform
     * @return created SeriesDefinition for the given SeriesDescription
     */
    public static SeriesDefinition toSeries( @Nullable SeriesDescription series ) {
        // Null in, null out. A task without a series stays without one, matching
        // TaskDescription.from, which writes null when the definition has no series.
        if( series == null ) {
            return null;
        }

        return new SeriesDefinition( series.id, series.properties );
    }
}
