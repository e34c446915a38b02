package com.inet.taskplanner.server.api.trigger;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.taskplanner.server.api.common.AbstractInfo;
import com.inet.taskplanner.server.api.field.Field;

import java.net.URL;
import java.util.List;

/**
 * The information of a trigger, see {@link TriggerFactory#getInformation()}.
 */
@JsonData
@PublicApi
public final class TriggerInfo extends AbstractInfo
{
    private List<String> placeholderKeys;

    /**
     * Create a trigger information.
     *
     * @param name the name
     * @param displayName the localized display name
     * @param description the localized description
     * @param iconURL the icon
     * @param helpKey the key for a chapter of the documentation
     * @param fields the fields
     * @param placeholderKeys the list of keys for Placeholder attribute to be automatically created for this trigger.
     */
    public TriggerInfo( String name, String displayName, String description, URL iconURL, String helpKey, List<Field> fields, List<String> placeholderKeys )
    {
        super( name, displayName, description, iconURL, helpKey, fields );
        // Only this constructor sets placeholderKeys. With the other constructors it stays null.
        this.placeholderKeys = placeholderKeys;
    }

    /**
     * Create a trigger information.
     *
     * @param name the name
     * @param displayName the localized display name
     * @param description the localized description
     * @param iconURL the icon
     * @param helpKey the key for a chapter of the documentation
     * @param fields the fields
     */
    public TriggerInfo( String name, String displayName, String description, URL iconURL, String helpKey, List<Field> fields )
    {
        super( name, displayName, description, iconURL, helpKey, fields );
    }

    /**
     * Create a trigger information without properties
     *
     * @param name the name
     * @param displayName the localized display name
     * @param description the localized description
     * @param iconURL the icon
     * @param helpKey the key for a chapter of the documentation
     */
    public TriggerInfo( String name, String displayName, String description, URL iconURL, String helpKey )
    {
        super( name, displayName, description, iconURL, helpKey );
    }

    /**
     * List the keys of the trigger placeholders.
     *
     * @return the list of keys
     */
    public List<String> getPlaceholderKeys()
    {
        // Returns null, not an empty list, when the trigger was built without placeholder keys.
        return placeholderKeys;
    }
}
