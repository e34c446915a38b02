package com.inet.taskplanner.server.api.series;

import com.inet.annotations.PublicApi;
import com.inet.taskplanner.server.api.common.AbstractInfo;
import com.inet.taskplanner.server.api.field.Field;

import java.net.URL;
import java.util.List;

/**
 * Static information for this series prototype that need be translate or is not depends on any
 * {@link SeriesDefinition}.
 */
@PublicApi
public class SeriesInfo extends AbstractInfo
{

    /**
     * @param extensionName The unique name of the corresponding extension
     * @param displayName The user friendly display name the translated name
     * @param description The description of this extension as explanation or hint
     * @param iconImageURL A URL to the icon, for example
     *            {@code getClass().getResource("myimage.png")}
     * @param helpPageID the reference to a help page
     * @param fields all fields of this series
     */
    public SeriesInfo( String extensionName, String displayName, String description, URL iconImageURL, String helpPageID,
            List<Field> fields )
    {
        // Holds no series-specific state; every value goes to AbstractInfo unchanged, and the
        // field list describes the properties a SeriesDefinition of this extension carries.
        super( extensionName, displayName, description, iconImageURL, helpPageID, fields );
    }
}
