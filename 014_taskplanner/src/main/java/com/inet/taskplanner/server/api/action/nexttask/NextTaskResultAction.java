/*
 * Result action that starts another task once a job has finished. The target task ID is read from
 * the definition's "nexttaskid" property when the action is built. handle ignores the job results,
 * reports progress 0, asks TaskPlanner to execute that task, and reports 100 only if the task was
 * started.
 */
package com.inet.taskplanner.server.api.action.nexttask;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import java.util.List;

/**
 * A action that executes another task after the job is finished.
 *
 */
public class NextTaskResultAction extends ResultAction
{

    private String taskId;

    /**
     * A new instance
     * 
     * @param entry the entry
     */
    public NextTaskResultAction( ResultActionDefinition entry )
    {
        taskId = entry.getProperty( "nexttaskid" );
    }

    @Override
    protected void handle( List<JobResultContainer> results ) throws TaskExecutionException
    {
        setProgress( 0 );
        // A null return from executeTask is treated as "no task with this ID", so the action fails
        // with TaskDoesNotExist instead of finishing silently.
        if( TaskPlanner.getInstance().executeTask( GUID.valueOf( taskId ) ) == null )
        {
            throw new TaskExecutionException( TaskPlannerCodes.TaskDoesNotExist, null );
        }
        setProgress( 100 );
    }

}
