/*
 * Starts the task planner once the plugin manager reports that vetoes have finished. The search
 * index veto only triggers loading the tasks, while the end of all vetoes also activates tasks and
 * fires the server-start triggers. Each event runs its work on its own daemon thread. The shared
 * initialized flag keeps the loading step to the first of these threads that finds it unset.
 */
package com.inet.taskplanner.setup;

import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.veto.VetoType;
import com.inet.search.veto.SearchIndexVetoPower;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.trigger.serverstart.ServerStartTrigger;
import com.inet.taskplanner.server.internal.TaskManagerImpl;

public class PluginInitListener implements ServerPluginManagerListener
{

    /**
     * Set by the first init thread that runs, so a later thread skips loading and goes straight to
     * the trigger check.
     */
    private boolean initialized;

    @Override
    public void vetoFinished( VetoType veto )
    {
        // A null veto type is treated as the end of all vetoes, as the debug message states.
        if( veto == null )
        {
            TaskPlannerServerPlugin.LOGGER.debug( "ALL vetos finished" );
            startInitThread( true );
        }
        else if( veto == SearchIndexVetoPower.TYPE )
        {
            TaskPlannerServerPlugin.LOGGER.debug( "Search Index finished" );
            startInitThread( false );
        }
    }

    /**
     * enableTriggers is true only for the all-vetoes event, so the search index event loads tasks
     * without activating them.
     */
    private void startInitThread( boolean enableTriggers )
    {
        Thread taskPlannerInit = new Thread( "Task Planner Init" )
        {
            @Override
            public void run()
            {
                if( !initialized )
                {
                    initialized = true;
                    TaskPlannerServerPlugin.LOGGER.info( "Initialize Taskplanner" );
                    TaskManagerImpl.getInstance().ensureLoaded();
                }
                // No task is activated and no server-start trigger fires while the plugin manager
                // is in RESET state, even after all vetoes have finished.
                if( enableTriggers && ServerPluginManager.getInstance().getState() != ServerPluginManager.ServerPluginManagerState.RESET )
                {
                    TaskManagerImpl.getInstance().activateAll();
                    ServerStartTrigger.triggerAll();
                }
            }
        };
        taskPlannerInit.setDaemon( true );
        taskPlannerInit.start();
    }
}
