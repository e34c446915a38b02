/*
 * Switches the server into maintenance mode when the job runs, reporting progress 0 before and 100
 * after the MaintenanceMode.start call. Its condition check always yields false.
 */
package com.inet.taskplanner.maintenance.job;

import com.inet.persistence.MaintenanceMode;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobResultContainer;

/**
 * The end job which starts server in maintenance mode
 */
public class MaintenanceStartJob extends Job {

    /**
     * Creates a new instance.
     *
     * @param condition the condition
     */
    public MaintenanceStartJob( ConditionDefinition condition )
    {
        super( condition );
    }

    @Override
    protected boolean evaluateCondition( ConditionDefinition condition )
    {
      return false;
    }

    @Override
    protected JobResultContainer run() throws TaskExecutionException
    {
        setProgress( 0 );

        MaintenanceMode.start();

        setProgress( 100 );

        // No result container is produced, which matches the single NONE result flavor the factory
        // declares for this job.
        return null;
    }
}
