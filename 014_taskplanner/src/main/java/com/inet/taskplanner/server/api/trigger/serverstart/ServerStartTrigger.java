/*
 * Runs every activated server-start task when triggerAll is called, passing the application
 * version under the appversion key. Triggers join a static copy-on-write list on activate and
 * leave it on deactivate, so triggerAll walks a snapshot that changes during the loop do not
 * disturb.
 */
package com.inet.taskplanner.server.api.trigger.serverstart;

import com.inet.id.GUID;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.trigger.Trigger;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A trigger that gets activated when the server gets started.
 */
public class ServerStartTrigger implements Trigger
{

    private static List<ServerStartTrigger> triggers = new CopyOnWriteArrayList<>();

    private TriggerAction action;

    @Override
    public void activate(GUID taskId, TriggerAction action)
    {
        this.action = action;

        triggers.add(this);
    }

    @Override
    public void deactivate()
    {
        triggers.remove(this);
    }

    /**
     * Trigger all registered Tasks on this trigger.
     */
    public static void triggerAll()
    {
        TaskPlannerServerPlugin.LOGGER.info("Start all Server Start triggers");

        for (ServerStartTrigger trigger : triggers)
        {
            TaskPlannerServerPlugin.LOGGER.debug("Trigger Task on Server Start");
            // The version is looked up again for each trigger and passed on as its string form.
            String version = ServerPluginManager.getInstance().getSingleInstance(ApplicationDescription.class).getVersion().toString();
            trigger.action.execute(Collections.singletonMap("appversion", version));
        }
    }
}
