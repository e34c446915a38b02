/*
 * Runs a task's action at times computed by a subclass, using one timer task at a time. activate
 * stores the task id and action, then schedule asks calculateNextExecutionTime for the next time
 * and registers a timer task with DefaultTimer. When that task fires it runs the action through
 * triggerAction, then calls schedule again with the time just used, so each run plans the next.
 * deactivate clears the action and cancels the pending task, which ends the chain. A persistence
 * lock keyed by the task id keeps the action from running while that lock is held elsewhere.
 */
package com.inet.taskplanner.server.api.trigger.time;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.logging.LogID;
import com.inet.persistence.Persistence;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.cron.CronTrigger;
import com.inet.thread.ServerLock;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;

import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Optional;

/**
 * Super class for all time trigger
 *
 */
@InternalApi
public abstract class AbstractTimeTrigger implements Trigger
{

    /**
     * Used as the key for the persistence lock taken before each run.
     */
    private GUID taskID;

    /**
     * A null value marks the trigger as inactive; schedule and triggerAction both check it before
     * doing any work.
     */
    private TriggerAction action;

    /**
     * The one pending timer task, replaced on every schedule call and cancelled by deactivate.
     */
    private DefaultTimerTask timerTask;

    /**
     * Number of dates we are going to fetch forward from now
     */
    public static final int NUM_OF_NEXT_EXECUTION_DATES = 3;

    @Override
    public void activate( GUID taskID, TriggerAction action )
    {
        this.taskID = taskID;
        this.action = action;
        // Null tells the subclass there is no earlier run, so it computes the first execution
        // time.
        schedule( null );
    }

    /**
     * Schedule the task for the next execution date
     * 
     * @param lastExecutiontime The last time the task was executed
     */
    @SuppressWarnings("javadoc")
    protected synchronized void schedule( final ZonedDateTime lastExecutiontime )
    {
        if( action == null )
        {
            return; // was deactivated already
        }
        try
        {
            Optional<ZonedDateTime> nextExecution = calculateNextExecutionTime( lastExecutiontime );
            // An empty result ends the chain: no timer task is created, so the trigger does not
            // fire again.
            if( !nextExecution.isPresent() )
            {
                if( (Object)this instanceof CronTrigger )
                {
                    TaskPlannerServerPlugin.LOGGER.debug( String.format( "[Cron] trigger '%s' is expired.", //$NON-NLS-1$
                            getTriggerDescribingStringForLog() ) );
                }
                return; // no more executions
            }

            final ZonedDateTime nextExecutionTime = nextExecution.get();
            Date nextExecDate = new Date( nextExecutionTime.toInstant().toEpochMilli() );
            // Cancelling the old task keeps at most one pending task when schedule is called while
            // a task is still queued.
            if( timerTask != null )
            {
                timerTask.cancel();
            }
            timerTask = new DefaultTimerTask()
            {
                @Override
                public void runImpl()
                {
                    LogID.reset();
                    if( TaskPlannerServerPlugin.LOGGER.isDebug() )
                    {
                        TaskPlannerServerPlugin.LOGGER
                                .debug( String.format( "[Cron] trigger task for expression '%s'", //$NON-NLS-1$
                                        getTriggerDescribingStringForLog() ) );
                    }
                    try
                    {
                        triggerAction();
                    }
                    finally
                    {
                        // Running this in finally keeps the chain going even when the action
                        // throws. The time just used becomes the last execution time for the next
                        // calculation.
                        schedule( nextExecutionTime );
                    }
                }
            };
            DefaultTimer.getInstance().schedule( timerTask, nextExecDate );
        }
        catch( RuntimeException e )
        {
            // A failure here is only logged, and this call schedules no new run.
            TaskPlannerServerPlugin.LOGGER.error(
                    String.format( "[Cron] Trigger for expression '%s' cannot be activated", //$NON-NLS-1$
                            getTriggerDescribingStringForLog() ) );
            TaskPlannerServerPlugin.LOGGER.error( e );
        }
    }

    /**
     * Trigger the assigned action
     */
    protected void triggerAction()
    {
        Persistence persistence = Persistence.getInstance();
        while( true )
        {
            // The lock is closed when each loop pass ends, so it is held only while the action
            // runs. A null lock means another holder has it.
            try (ServerLock locked = persistence.tryLock( taskID ))
            {
                // Reading the field on every pass lets a deactivate during the wait stop the retry
                // loop.
                TriggerAction currentAction = action;
                if( currentAction == null )
                {
                    return; // was deactivated already
                }
                if( locked == null )
                {
                    try
                    {
                        // The loop retries once per second until the lock is free or the trigger
                        // is deactivated.
                        Thread.sleep( 1000 );
                    }
                    catch( InterruptedException e )
                    {
                        TaskPlannerServerPlugin.LOGGER.error( e );
                        // Restores the interrupt flag and gives up this run. The finally block in
                        // the timer task still schedules the next run.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                else
                {
                    runAction( currentAction );
                    return;
                }
            }
        }
    }

    /**
     * Run an action
     * 
     * @param action the action to run
     */
    protected void runAction( TriggerAction action )
    {
        action.run();
    }

    @Override
    public synchronized void deactivate()
    {
        // Cleared first, so a run already waiting in triggerAction, or a reschedule from it, sees
        // the trigger as inactive.
        action = null;
        if( timerTask != null )
        {
            timerTask.cancel();
            timerTask = null;
            if( TaskPlannerServerPlugin.LOGGER.isDebug() )
            {
                TaskPlannerServerPlugin.LOGGER.debug( String.format( "[Cron] Trigger for '%s' canceled", //$NON-NLS-1$
                        getTriggerDescribingStringForLog() ) );
            }
        }
    }

    /**
     * Get the next execution time after the last execution time
     * 
     * @param lastExecution Last execution time or null if this trigger was not called yet
     * @return The next execution time
     */
    @SuppressWarnings("javadoc")
    protected abstract Optional<ZonedDateTime> calculateNextExecutionTime( ZonedDateTime lastExecution );

    /**
     * Get a description string for the trigger.
     * 
     * @return description string, never null
     */
    protected abstract String getTriggerDescribingStringForLog();

}
