/*
 * Reloads all task planner data on a background daemon thread when the setup wizard finishes its
 * execution phase without a server restart and the step that migrates persisted user names to ids
 * was among the steps it executed.
 */
package com.inet.taskplanner.setup;

import com.inet.setupwizard.api.SetupStepsExecutionListener;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.basicsteps.persistence.user.MigratePersistenceUserNameToIdStep;
import com.inet.taskplanner.server.internal.TaskManagerImpl;

import java.util.List;

public class MigrationFinishedListener implements SetupStepsExecutionListener
{

    @Override
    public void executionPhaseFinished( boolean serverWillRestart, List<StepKey> executedSteps ) throws Exception
    {
        if( !serverWillRestart && executedSteps.contains( MigratePersistenceUserNameToIdStep.KEY ) )
        {
            Thread t = new Thread( "Task Planner re-Init" )
            {
                @Override
                public void run()
                {
                    TaskManagerImpl.getInstance().reloadAll();
                }
            };
            // Marked as a daemon so this reload thread never keeps the JVM alive on shutdown.
            t.setDaemon( true );
            t.start();
        }
    }

}
