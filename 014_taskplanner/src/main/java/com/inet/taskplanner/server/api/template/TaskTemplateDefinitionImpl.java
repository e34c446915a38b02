/*
 * Holds a task template's identifying key, a message bundle, the message keys for its name and
 * description, the wrapped task definition and the keys that need localization. Localized getters
 * resolve their keys through the bundle for the locale given on each call, so nothing is
 * translated ahead of time. Availability does not vary.
 */
package com.inet.taskplanner.server.api.template;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.classloader.I18nMessages;
import com.inet.taskplanner.server.api.TaskDefinition;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Implementation of the {@link TaskTemplateDefinition}.
 */
@JsonData
@InternalApi
public class TaskTemplateDefinitionImpl implements TaskTemplateDefinition
{
    private String key = "key";

    private I18nMessages MSG;

    /**
     * Message key, not display text; getName looks it up in MSG.
     */
    private String label;

    private String description;

    private TaskDefinition taskDefinition;

    /**
     * Must be non-null before needsLocalization is called, since it is queried directly.
     */
    private List<String> keysNeedingLocalization;

    /**
     * Create the definition.
     * 
     * @param key the key
     * @param msg the localized strings
     * @param label the label
     * @param description the description
     * @param definition the task definition
     * @param keysNeedingLocalization the keys needing localization.
     */
    public TaskTemplateDefinitionImpl( String key, I18nMessages msg, String label, String description, TaskDefinition definition, List<String> keysNeedingLocalization )
    {
        this.key = key;
        this.MSG = msg;
        this.label = label;
        this.description = description;
        this.taskDefinition = definition;
        this.keysNeedingLocalization = keysNeedingLocalization;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getKey()
    {
        return key;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName( Locale locale )
    {
        // Resolved again on every call, so one instance serves any number of locales.
        return MSG.getMsg( locale, label );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription( Locale locale )
    {
        return MSG.getMsg( locale, description );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TaskDefinition getTaskDefinition()
    {
        return taskDefinition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel( String key, Locale locale )
    {
        // The parameter key shadows the template's own key field, so any bundle entry can be
        // looked up here.
        return MSG.getMsg( locale, key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean needsLocalization( @Nonnull String key )
    {
        return keysNeedingLocalization.contains( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable()
    {
        // No condition is checked, so every instance reports itself available.
        return true;
    }
}
