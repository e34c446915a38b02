/*
 * Reacts to plugin manager veto notifications by starting a daemon thread per relevant
 * notification. The first thread to run asks the task manager to load its tasks; a notification
 * with a null veto type, meaning all vetos finished, also activates all tasks and fires the
 * server-start triggers unless the plugin manager state is RESET. The initialized flag is the
 * state these threads share.
 */
package com.inet.taskplanner.setup;

import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.veto.VetoType;
import com.inet.search.veto.UserSearchIndexVetoPower;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.trigger.serverstart.ServerStartTrigger;
import com.inet.taskplanner.server.internal.TaskManagerImpl;

import javax.annotation.Nullable;

/**
 * Initializes the task planner once the vetos are finished.
 */
public class TaskPlannerInitializer implements ServerPluginManagerListener {

  /**
   * Set before ensureLoaded is called, so a later init thread skips the loading step.
   */
  private boolean initialized;

  @Override
  public void vetoFinished(@Nullable VetoType vetoType) {
    // Null signals that every veto finished, so this thread also activates tasks.
    if (vetoType == null) {
      TaskPlannerServerPlugin.LOGGER.debug("ALL vetos finished");
      startInitThread(true);
      return;
    } else if (vetoType == UserSearchIndexVetoPower.TYPE) {
      TaskPlannerServerPlugin.LOGGER.debug("Search Index finished");
    } else {
      // Any other veto type starts no thread.
      return;
    }
    startInitThread(false);
  }

  private void startInitThread(boolean start) {
    Thread initTask = new Thread("Task Planner Init") {
      @Override
      public void run() {
        if (!initialized) {
          initialized = true;
          TaskPlannerServerPlugin.LOGGER.info("Initialize Taskplanner");
          TaskManagerImpl.getInstance().ensureLoaded();
        }
        // Activation runs only for the all-vetos call and is skipped while the plugin manager is
        // in RESET state.
        if (start && ServerPluginManager.getInstance().getState() != ServerPluginManager.ServerPluginManagerState.RESET) {
          TaskManagerImpl.getInstance().activateAll();
          ServerStartTrigger.triggerAll();
        }
      }
    };
    // Daemon, so the thread does not keep the JVM running.
    initTask.setDaemon(true);
    initTask.start();
  }
}
