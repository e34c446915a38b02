/*
 * Fires scheduled tasks when JVM heap use crosses a configured fraction. A static memory listener,
 * registered once with CacheManager, measures used heap against the maximum on each low-memory
 * report and hands the check to the common fork-join pool. Active triggers sit in a shared
 * synchronized list between activate and deactivate. The pool task walks that list under its lock
 * and runs every trigger whose threshold is met and whose quiet interval has passed, passing the
 * usage percent under the memsize key.
 */
package com.inet.taskplanner.server.api.trigger.lowmemory;

import com.inet.cache.CacheManager;
import com.inet.cache.MemoryListener;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.trigger.Trigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ForkJoinPool;

/**
 * A trigger that gets activated when the server registered a low memory.
 */
public class LowMemoryTrigger implements Trigger {

    /**
     * Shared by all instances and the listener's pool task; iterating it needs this list's own
     * lock, which the pool task takes.
     */
    private static List<LowMemoryTrigger> triggers = Collections.synchronizedList(new ArrayList<>());

    /**
     * The name of the entry of the result map for the current memory usage.
     */
    static final String MAP_ENTRY_MEMSIZE = "memsize";

    /**
     * Property name for the memory threshold.
     */
    static final String PROPERTY_THRESHOLD = "trigger.lowmemory.threshold";
    /**
     * Property name for the interval until the next trigger execution.
     */
    static final String PROPERTY_INTERVAL = "trigger.lowmemory.interval";

    private TriggerAction action;
    private double threshold;
    private long intervalMillis;
    /**
     * Starts at zero, so the first qualifying report always fires; afterwards a 1800-second
     * interval means waiting more than 1,800,000 ms before firing again.
     */
    private long lastFiredMillis;

    LowMemoryTrigger(double threshold, long intervalSeconds) {
        this.threshold = threshold;
        this.intervalMillis = intervalSeconds * 1000;
    }

    @Override
    public void activate(GUID taskId, TriggerAction action) {
        this.action = action;
        triggers.add(this);
    }

    @Override
    public void deactivate() {
        triggers.remove(this);
    }

    static {
        CacheManager.addMemoryListener(new MemoryListener() {

            @Override
            public void onLowMemory(long exceeding) {
                if (triggers.size() == 0) {
                    return;
                }

                Runtime runtime = Runtime.getRuntime();
                // Fraction of maximum heap in use, e.g. 900 MB used of 1000 MB gives 0.9, which
                // fires a trigger at threshold 0.85 and reports "90%".
                double memory = (double)(runtime.totalMemory() - runtime.freeMemory()) / runtime.maxMemory();
                ForkJoinPool.commonPool().execute(() -> {
                    long now = System.currentTimeMillis();
                    synchronized (triggers) {
                        for (LowMemoryTrigger trigger : triggers) {
                            if (trigger.threshold <= memory && trigger.lastFiredMillis + trigger.intervalMillis < now) {
                                trigger.lastFiredMillis = now;
                                trigger.action.execute(Collections.singletonMap(MAP_ENTRY_MEMSIZE, Math.round(memory * 100) + "%"));
                            }
                        }
                    }
                });
            }

            @Override
            public void onGoodMemory() {
            }
        });
    }

}
