package com.inet.taskplanner.server.api.action;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.taskplanner.server.api.common.AbstractInfo;
import com.inet.taskplanner.server.api.field.Field;

import java.net.URL;
import java.util.List;

/**
 * Static descriptive information about a result action like a display name, description, icon, list of configuration
 * fields and so on.
 *
 */
@JsonData
@PublicApi
public final class ResultActionInfo extends AbstractInfo
{
    /**
     * Stays null unless the seven-argument constructor is used; callers such as hasPlaceholderSet
     * check for null.
     */
    private List<String> placeholderKeys;

    /**
     * Creates a new instance of this information container with the given parameters and placeholder keys.
     * 
     * @param extensionName name of the matching action factory
     * @param displayName localized display name of the action
     * @param description longer text describing the purpose of the action
     * @param iconURL URL to an icon for this action
     * @param helpKey help key for this action
     * @param fields list of configuration fields for this action
     * @param placeholderKeys list of placeholder keys for this action
     */
    public ResultActionInfo( String extensionName, String displayName, String description, URL iconURL, String helpKey,
                             List<Field> fields, List<String> placeholderKeys )
    {
        super( extensionName, displayName, description, iconURL, helpKey, fields );
        // The list reference is stored directly, so later changes to the caller's list show
        // through getPlaceholderKeys.
        this.placeholderKeys = placeholderKeys;
    }

    /**
     * Without placeholders.
     *
     * @param extensionName name of the matching action factory
     * @param displayName localized display name of the action
     * @param description longer text describing the purpose of the action
     * @param iconURL URL to an icon for this action
     * @param helpKey help key for this action
     * @param fields list of configuration fields for this action
     */
    public ResultActionInfo( String extensionName, String displayName, String description, URL iconURL, String helpKey,
                             List<Field> fields )
    {
        // No placeholder keys are set here, so getPlaceholderKeys returns null.
        super( extensionName, displayName, description, iconURL, helpKey, fields );
    }

    /**
     * Creates a new instance of this information container with the given parameters and without configuration fields.
     * 
     * @param extensionName name of the matching action factory
     * @param displayName localized display name of the action
     * @param description longer text describing the purpose of the action
     * @param iconURL URL to an icon for this action
     * @param helpKey help key for this action
     */
    public ResultActionInfo( String extensionName, String displayName, String description, URL iconURL, String helpKey )
    {
        // Neither fields nor placeholder keys are given; getPlaceholderKeys returns null.
        super( extensionName, displayName, description, iconURL, helpKey );
    }

    /**
     *
     * @return the list of placeholder keys.
     */
    public List<String> getPlaceholderKeys()
    {
        // May be null; callers must check before iterating.
        return placeholderKeys;
    }
}
