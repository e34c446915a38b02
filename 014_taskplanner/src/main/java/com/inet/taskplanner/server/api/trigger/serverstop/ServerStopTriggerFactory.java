/*
 * Plugs the server-stop trigger into the task planner, creating parameterless ServerStopTrigger
 * instances and describing them with a name, an icon and the initiator placeholder. validate
 * accepts every definition, getSummary shows one fixed message, and isAvailable offers the trigger
 * only to users with the configuration permission.
 */
package com.inet.taskplanner.server.api.trigger.serverstop;

import com.inet.annotations.PublicApi;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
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
 * Factory for {@link ServerStopTrigger}.
 */
@PublicApi
public class ServerStopTriggerFactory extends TriggerFactory<ServerStopTrigger>
{

    /**
     * This extension name.
     */
    public static final String EXTENSION_NAME = "trigger.serverstop";

    /**
     * Constructor.
     */
    public ServerStopTriggerFactory()
    {
        super(EXTENSION_NAME);
    }

    @Override
    protected ServerStopTrigger createInstanceFrom(TriggerDefinition triggerDefinition, GUID taskID)
    {
        // No settings are read; the instance only carries its action once activated.
        return new ServerStopTrigger();
    }

    @Override
    public TriggerInfo getInformation(GUID taskId)
    {
        String name = TaskPlannerServerPlugin.MSG.getMsg("trigger.serverstop.name");
        String description = TaskPlannerServerPlugin.MSG.getMsg("trigger.serverstop.description");
        // The leading slash makes the path absolute on the classpath instead of relative to this
        // class's package.
        URL icon = getClass().getResource("/com/inet/taskplanner/server/api/trigger/serverstop/stoptrigger_32.png");
        String group = "taskplanner.trigger";
        // Nothing to configure, so the form has no fields.
        List parameters = Collections.emptyList();
        // Matches the key ServerStopTrigger puts into the execution context at shutdown.
        List<String> placeholder = Collections.singletonList("initiator");

        return new TriggerInfo(getExtensionName(), name, description, icon, group, parameters, placeholder);
    }

    @Override
    public void validate(TriggerDefinition triggerDefinition, GUID taskID) throws ValidationException
    {

    }

    @Override
    public SummaryInfo getSummary(TriggerDefinition definition)
    {
        List<SummaryEntry> entries = new ArrayList<>();
        // Null label: the entry consists only of the localized summary text.
        entries.add(new SummaryEntry(null, TaskPlannerServerPlugin.MSG.getMsg("trigger.serverstop.summary")));
        return new SummaryInfo(entries);
    }

    @Override
    public boolean isAvailable()
    {
        // Users without the configuration permission are not offered this trigger.
        return SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
    }
}
