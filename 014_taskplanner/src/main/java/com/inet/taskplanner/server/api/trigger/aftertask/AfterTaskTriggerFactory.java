/*
 * Describes, validates and builds the trigger that fires after executions of another task.
 * createInstanceFrom hands the two stored properties, the source task ID and the condition, to a
 * new AfterTaskTrigger. getInformation offers a text field for the source task ID and a select
 * field for the condition with "always" preselected. validate checks only that the source task ID
 * parses as a GUID, and getSummary shows only that ID. Every label comes from the plugin's message
 * bundle.
 */
package com.inet.taskplanner.server.api.trigger.aftertask;

import com.inet.annotations.PublicApi;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for {@link AfterTaskTrigger}.
 */
@PublicApi
public class AfterTaskTriggerFactory extends TriggerFactory<AfterTaskTrigger> {

    /**
     * This extension name.
     */
    public static final String EXTENSION_NAME = "trigger.aftertask";

    /**
     * The ID of the task whose executions fire the trigger.
     */
    public static final String PROPERTY_SOURCE_TASK_ID = "sourcetaskid";

    /**
     * When the trigger fires: "always", "success" or "failure".
     */
    public static final String PROPERTY_CONDITION = "condition";

    /**
     * Constructor.
     */
    public AfterTaskTriggerFactory() {
        super(EXTENSION_NAME);
    }

    @Override
    protected AfterTaskTrigger createInstanceFrom(@Nonnull TriggerDefinition definition, @Nullable GUID taskID) {
        // Both properties are passed as stored in the definition; only the source task ID is ever
        // checked, and that happens separately in validate.
        return new AfterTaskTrigger(definition.getProperty(PROPERTY_SOURCE_TASK_ID), definition.getProperty(PROPERTY_CONDITION));
    }

    @Override
    public TriggerInfo getInformation(@Nullable GUID taskID) {
        String name = TaskPlannerServerPlugin.MSG.getMsg("trigger.aftertask.name");
        String description = TaskPlannerServerPlugin.MSG.getMsg("trigger.aftertask.description");
        URL icon = getClass().getResource("aftertask.png");

        List<Field> fields = new ArrayList<>();
        fields.add(new TextField(PROPERTY_SOURCE_TASK_ID, TaskPlannerServerPlugin.MSG.getMsg("trigger.aftertask.sourcetaskid")));
        ArrayList<LocalizedKey> conditions = new ArrayList<>();
        // Each of the three condition keys becomes a LocalizedKey whose label uses the message key
        // prefix plus the condition, so "success" is looked up as
        // "trigger.aftertask.condition.success".
        for (String condition : new String[] { "always", "success", "failure" }) {
            conditions.add(new LocalizedKey(condition, TaskPlannerServerPlugin.MSG.getMsg("trigger.aftertask.condition." + condition)));
        }
        SelectField condition = new SelectField(PROPERTY_CONDITION, TaskPlannerServerPlugin.MSG.getMsg("trigger.aftertask.condition"), conditions);
        // Preselects "always", which is one of the three keys offered above.
        condition.setValue("always");
        fields.add(condition);

        return new TriggerInfo(EXTENSION_NAME, name, description, icon, "taskplanner.trigger.aftertask", fields);
    }

    @Override
    public void validate(@Nonnull TriggerDefinition definition, @Nullable GUID taskID) throws ValidationException {
        // Only parsing matters here; the parsed GUID is discarded, and the condition property is
        // not checked at all.
        try {
            GUID.valueOf(definition.getProperty(PROPERTY_SOURCE_TASK_ID));
        } catch (RuntimeException e) {
            // Any RuntimeException thrown while parsing becomes a ValidationException with a
            // localized message instead of escaping to the caller.
            throw new ValidationException(TaskPlannerServerPlugin.MSG.getMsg("trigger.aftertask.error.sourcetaskid"));
        }
    }

    @Override
    public SummaryInfo getSummary(@Nonnull TriggerDefinition definition) {
        List<SummaryEntry> entries = new ArrayList<>();
        // The summary shows the raw source task ID exactly as stored, not the name of that task.
        entries.add(new SummaryEntry(TaskPlannerServerPlugin.MSG.getMsg("trigger.aftertask.sourcetaskid"), definition.getProperty(PROPERTY_SOURCE_TASK_ID)));
        return new SummaryInfo(entries);
    }
}
