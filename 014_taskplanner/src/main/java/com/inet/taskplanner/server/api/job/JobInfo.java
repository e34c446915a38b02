package com.inet.taskplanner.server.api.job;

import com.inet.annotations.PublicApi;
import com.inet.taskplanner.server.api.common.AbstractInfo;
import com.inet.taskplanner.server.api.field.Field;

import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Gives a short description about the plugin. Contains:
 * <ul>
 * <li>The extensionname
 * <li>A set of additional fields for the Job.
 * <li>A URL to an icon from the plugin.
 * <li>A description about the plugin.
 */
@PublicApi
public final class JobInfo extends AbstractInfo {

    /**
     * Null when the job has no condition. JobFactory then skips patching condition properties with
     * series values.
     */
    private ConditionInfo conditionInfo;

    /**
     * Stays null when a constructor without placeholder keys is used.
     */
    private List<String> placeholderKeys;


    /**
     * Constructs a JobInfo
     *
     * @param extensionName the name of the extension
     * @param displayName use this parameter if the ProductName of the extension should be changed. To use the default
     *        name (extension-name) set both values to null. If displayName name is set but productname is null the
     *        displayName will be set for extensionname and product-name.
     * @param description the long description (maybe markdown)
     * @param icon url to an icon for this task
     * @param helpKey the help-key for the doc
     * @param conditionInfo the extensioninfo for the condition (may be null)
     * @param fields additional fields depending on the properties of the definition
     * @param placeholderKeys the keys of the properties used to replace placeholders {$key$} inside a TaskDefinition
     */
    public JobInfo( @Nonnull String extensionName, @Nonnull String displayName, @Nonnull String description, URL icon, String helpKey,
            ConditionInfo conditionInfo, List<Field> fields, List<String> placeholderKeys ) {
        // The most complete constructor: it sets both the condition info and the placeholder keys.
        super( extensionName, displayName, description, icon, helpKey, fields );
        this.conditionInfo = conditionInfo;
        this.placeholderKeys = placeholderKeys;
    }

    /**
     * Constructs a JobInfo
     *
     * @param extensionName the name of the extension
     * @param displayName use this parameter if the ProductName of the extension should be changed. To use the default
     *        name (extension-name) set both values to null. If displayName name is set but productname is null the
     *        displayName will be set for extensionname and product-name.
     * @param description the long description (maybe markdown)
     * @param icon url to an icon for this task
     * @param helpKey the help-key for the doc
     * @param conditionInfo the extensioninfo for the condition (may be null)
     * @param fields additional fields depending on the properties of the definition
     */
    public JobInfo( @Nonnull String extensionName, @Nonnull String displayName, @Nonnull String description, URL icon, String helpKey,
            ConditionInfo conditionInfo, @Nonnull List<Field> fields ) {
        // The placeholder keys are left null with this constructor.
        super( extensionName, displayName, description, icon, helpKey, fields );
        this.conditionInfo = conditionInfo;
    }

    /**
     * Constructs a JobInfo that is used to validate {@link JobDefinition}
     *
     * @param extensionName the name of the extension
     * @param displayName use this parameter if the ProductName of the extension should be changed. To use the default
     *        name (extension-name) set both values to null. If displayName name is set but productname is null the
     *        displayName will be set for extensionname and product-name.
     * @param description the long description (maybe markdown)
     * @param icon url to an icon for this task
     * @param helpKey the help-key for the doc
     * @param placeholderKeys the keys of the properties used to replace placeholders {$key$} inside a TaskDefinition
     * @param fields additional fields depending on the properties of the definition
     */
    public JobInfo( String extensionName, String displayName, String description, URL icon, String helpKey,
            List<Field> fields, List<String> placeholderKeys ) {
        // Delegates to the six-argument constructor, so the condition info stays null and only the
        // placeholder keys are added.
        this( extensionName, displayName, description, icon, helpKey, fields );
        this.placeholderKeys = placeholderKeys;
    }

    /**
     * Constructs a JobInfo that is used to validate {@link JobDefinition}
     *
     * @param extensionName the name of the extension
     * @param displayName use this parameter if the ProductName of the extension should be changed. To use the default
     *        name (extension-name) set both values to null. If displayName name is set but productname is null the
     *        displayName will be set for extensionname and product-name.
     * @param description the long description (maybe markdown)
     * @param icon url to an icon for this task
     * @param helpKey the help-key for the doc
     * @param fields additional fields depending on the properties of the definition
     */
    public JobInfo( String extensionName, String displayName, String description, URL icon, String helpKey,
            List<Field> fields ) {
        // The condition info and placeholder keys both stay null. A job built with this info has
        // no condition to patch in JobFactory.
        super( extensionName, displayName, description, icon, helpKey, fields );
    }

    /**
     * Constructs a JobInfo
     *
     * @param extensionName the name of the extension
     * @param displayName use this parameter if the ProductName of the extension should be changed. To use the default
     *        name (extension-name) set both values to null. If displayName name is set but productname is null the
     *        displayName will be set for extensionname and product-name.
     * @param description the long description (maybe markdown)
     * @param icon url to an icon for this task
     * @param helpKey the help-key for the doc
     */
    public JobInfo( String extensionName, String displayName, String description, URL icon, String helpKey ) {
        // No fields are passed to the superclass here. The condition info and placeholder keys
        // both stay null.
        super( extensionName, displayName, description, icon, helpKey );
    }

    /**
     * Get the conditions info
     *
     * @return extensioninfo for the condition
     */
    @Nullable
    public ConditionInfo getConditionInfo() {
        // JobFactory reads this to decide which condition properties get their series placeholders
        // replaced. A null value means no condition property is patched.
        return conditionInfo;
    }

    /**
     * Get the keys of properties that can be used to replace placeholders {$key$} inside a TaskDefinition
     *
     * @return the set of keys
     */
    public List<String> getPlaceholderKeys() {
        // May be null when the info was built without placeholder keys. Callers must check before
        // iterating.
        return placeholderKeys;
    }

}
