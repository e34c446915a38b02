package com.inet.taskplanner.server.api.template;

import com.inet.annotations.PublicApi;
import com.inet.taskplanner.server.api.TaskDefinition;

import java.util.Locale;

/**
 * A task definition.
 *
 * @see TaskTemplateDefinitionImpl
 * @see TaskDefinition
 */
@PublicApi
public interface TaskTemplateDefinition
{
    /**
     * the name.
     * 
     * @return the name.
     */
    public String getKey();

    /**
     * Get the localized name
     * 
     * @param locale the locale
     * @return the localized name
     */
    public String getName( Locale locale );

    /**
     * Get the localized description
     * 
     * @param locale the locale
     * @return the localized description
     */
    public String getDescription( Locale locale );

    /**
     * Get the task definition.
     * 
     * @return the task definition.
     */
    public TaskDefinition getTaskDefinition();

    /**
     * Get the localization of a text.
     * 
     * @param key the key to localize
     * @param locale the locale to localize to
     * @return the localized text
     */
    public String getLabel( String key, Locale locale );

    /**
     * Returns whether the item with the given key needs localization.<br>
     * <br>
     * This can be used to create localization children accordingly in a tree builder.
     * 
     * @param key the key of the string that should be checked whether it needs localization.
     * @return whether the item has to be localized.
     */
    public boolean needsLocalization( String key );

    /**
     * Returns whether the definition is available or not.
     *
     * @return whether it is available or not.
     */
    public boolean isAvailable();
}
