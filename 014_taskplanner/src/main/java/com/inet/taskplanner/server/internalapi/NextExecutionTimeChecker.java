package com.inet.taskplanner.server.internalapi;

import com.inet.annotations.InternalApi;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;

import java.time.ZonedDateTime;
import java.util.List;

/**
 * Helper class to assess the next execution time of a task, based on the TaskTriggers.
 */
@InternalApi
public class NextExecutionTimeChecker {

    /**
     * Get the next execution time from a task model.
     * 
     * @param model the task model
     * @return the time where the task will be executed next time
     */
    public static NextExecutionDescription getNextExecution(TaskDefinition model) {
        // 0 doubles as "not set yet"; it is also the returned value when no trigger yields a time.
        long nextExecution = 0;
        boolean exact = true;
        for (TriggerDefinition trigger : model.getTriggers()) {
            String extensionName = trigger.getExtensionName();
            try {
                TriggerFactory factory = (TriggerFactory)ServerPluginManager.getInstance().getSingleInstanceByName(TriggerFactory.class, extensionName, false);
                List<ZonedDateTime> executionTimes = factory.getNextExecutionTimes(trigger);
                // A null list means this trigger cannot predict its times. The result is then
                // marked inexact, but the other triggers still count.
                if (executionTimes == null) {
                    exact = false;
                    continue;
                }
                // An empty list leaves both the time and the exact flag unchanged.
                if (!executionTimes.isEmpty()) {
                    ZonedDateTime dateTime = executionTimes.get(0);
                    // Only whole seconds survive, e.g. 12:00:00.750 gives the same value as
                    // 12:00:00.
                    long dateTimeMillis = dateTime.toEpochSecond() * 1000;
                    // Keeps the earliest first time across all triggers, e.g. 10:00 and 09:30
                    // yield 09:30.
                    if (nextExecution == 0 || dateTimeMillis < nextExecution) {
                        nextExecution = dateTimeMillis;
                    }
                }
            } catch (IllegalStateException ise) {
                // ignored
            } catch (Throwable th) {
                // A failing trigger, including a missing factory, is logged and skipped without
                // changing the exact flag.
                TaskPlannerServerPlugin.LOGGER.error(th);
            }
        }

        return new NextExecutionDescription(nextExecution, exact);
    }
}
