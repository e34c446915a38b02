/*
 * Reacts to veto completion notifications by initializing the task manager on a separate daemon
 * thread. When the search index veto finishes, the tasks are loaded. When all vetoes finish,
 * signalled by a null type, the tasks are loaded if that has not happened yet. All tasks are then
 * activated and the server start triggers are fired. Any other veto type is ignored.
 */
package com.inet.taskplanner.setup;

import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.veto.VetoType;
import com.inet.search.veto.SearchIndexVetoPower;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.trigger.serverstart.ServerStartTrigger;
import com.inet.taskplanner.server.internal.TaskManagerImpl;

/**
 * The StartupListener implements a server plugin listener that waits for server
 * start completion for initializing the scheduler.
 */
public class StartupListener implements ServerPluginManagerListener {

    /**
     * Set before ensureLoaded is called, so a later init thread that finds it true skips loading.
     */
    private boolean initialized;

    /**
     * {@inheritDoc}
     */
    @Override
    public void vetoFinished(VetoType vetoType) {
        if (vetoType == null) {
            TaskPlannerServerPlugin.LOGGER.debug("ALL vetos finished");
            startInitThread(true);
        } else if (vetoType == SearchIndexVetoPower.TYPE) {
            TaskPlannerServerPlugin.LOGGER.debug("Search Index finished");
            startInitThread(false);
        }
    }

    /**
     * Run initialization in another thread.
     * 
     * @param allVetosFinished if true all vetos are finished.
     */
    private void startInitThread(boolean allVetosFinished) {
        Thread thread = new Thread("Task Planner Init")
        {
            @Override
            public void run() {
                if (!initialized) {
                    initialized = true;
                    TaskPlannerServerPlugin.LOGGER.info("Initialize Taskplanner");
                    TaskManagerImpl.getInstance().ensureLoaded();
                }
                // Activation and server start triggers happen only in the all-vetoes case, so a
                // search index notification alone never starts tasks.
                if (allVetosFinished) {
                    TaskManagerImpl.getInstance().activateAll();
                    ServerStartTrigger.triggerAll();
                }
            }
        };
        // Marked daemon so the init thread does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

}
