/*
 * Plugs the server-start trigger into the task planner: it creates parameterless
 * ServerStartTrigger instances, describes the trigger for the UI with its name, icon and the
 * appversion placeholder, accepts every definition in validate, and summarizes it with a single
 * fixed message.
 */
package com.inet.taskplanner.server.api.trigger.serverstart;

import com.inet.annotations.PublicApi;
import com.inet.id.GUID;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Factory for {@link ServerStartTrigger}.
 */
@PublicApi
public class ServerStartTriggerFactory extends TriggerFactory<ServerStartTrigger>
{

    /**
     * This extension name.
     */
    public static final String EXTENSION_NAME = "trigger.serverstart";

    /**
     * Constructor.
     */
    public ServerStartTriggerFactory()
    {
        super(EXTENSION_NAME);
    }

    @Override
    protected ServerStartTrigger createInstanceFrom(TriggerDefinition triggerDefinition, GUID taskID)
    {
        // No settings are read; all behavior lives in ServerStartTrigger's static list.
        return new ServerStartTrigger();
    }

    @Override
    public TriggerInfo getInformation(GUID taskId)
    {
        String name = TaskPlannerServerPlugin.MSG.getMsg("trigger.serverstart.name");
        String description = TaskPlannerServerPlugin.MSG.getMsg("trigger.serverstart.description");
        // The leading slash makes the path absolute on the classpath instead of relative to this
        // class's package.
        URL icon = getClass().getResource("/com/inet/taskplanner/server/api/trigger/serverstart/starttrigger_32.png");
        String group = "taskplanner.trigger";
        // Nothing to configure, so the form has no fields.
        List parameters = Collections.emptyList();
        // Matches the key ServerStartTrigger puts into its execution map.
        List<String> placeholder = Collections.singletonList("appversion");

        return new TriggerInfo(getExtensionName(), name, description, icon, group, parameters, placeholder);
    }

    /**
     * Empty because with no parameters there is nothing to reject.
     */
    @Override
    public void validate(TriggerDefinition triggerDefinition, GUID taskID) throws ValidationException
    {
    }

    @Override
    public SummaryInfo getSummary(TriggerDefinition definition)
    {
        List<SummaryEntry> entries = new ArrayList<>();
        // Null label: the entry consists only of the localized summary text.
        entries.add(new SummaryEntry(null, TaskPlannerServerPlugin.MSG.getMsg("trigger.serverstart.summary")));
        return new SummaryInfo(entries);
    }

}
