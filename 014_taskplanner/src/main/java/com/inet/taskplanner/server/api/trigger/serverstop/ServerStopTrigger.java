/*
 * Runs activated server-stop tasks during shutdown. A static ShutdownFinalizer, registered once
 * with ShutdownManager and reporting the lowest possible order value, executes each trigger's
 * action with the initiator taken from the start properties. It then waits on the returned futures
 * so the tasks get time to finish before shutdown goes on. Triggers enter and leave the shared
 * copy-on-write list through activate and deactivate.
 */
package com.inet.taskplanner.server.api.trigger.serverstop;

import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.trigger.Trigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A trigger that gets activated when the server gets stopped.
 */
public class ServerStopTrigger implements Trigger {

    private static List<ServerStopTrigger> triggers = new CopyOnWriteArrayList<>();

    static {
        ShutdownFinalizer finalizer = new ShutdownFinalizer() {

            @Override
            public int order() {
                return Integer.MIN_VALUE;
            }

            @Override
            public void onShutdown() {
                if (triggers.size() == 0) {
                    return;
                }
                List<Future<?>> futures = new ArrayList<>();
                for (ServerStopTrigger trigger : triggers) {
                    TaskPlannerServerPlugin.LOGGER.debug("Trigger Task on Server Stop");
                    // Falls back to "System" when the start properties name no initiator.
                    String initiator = ServerPluginManager.getInstance().getStartProperties().getProperty("initiator");
                    if (initiator == null) {
                        initiator = "System";
                    }
                    Map<String, String> context = Collections.singletonMap("initiator", initiator);
                    Future<?> future = trigger.action.execute(context);
                    // Actions that return no future are not waited for.
                    if (future != null) {
                        futures.add(future);
                    }
                }

                try {
                    for (Future<?> future : futures) {
                        // Each future gets up to 5 seconds; the first timeout or failure is logged
                        // and ends the wait for the rest, since the catch sits outside the loop.
                        future.get(5, TimeUnit.SECONDS);
                    }
                } catch (Exception e) {
                    TaskPlannerServerPlugin.LOGGER.error(e);
                }
            }
        };

        ShutdownManager.add(finalizer);
    }

    private TriggerAction action;

    @Override
    public void activate(GUID taskId, TriggerAction action) {
        this.action = action;

        triggers.add(this);
    }

    @Override
    public void deactivate() {
        triggers.remove(this);
    }

}
