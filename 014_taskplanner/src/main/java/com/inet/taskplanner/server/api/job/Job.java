package com.inet.taskplanner.server.api.job;

import com.inet.annotations.PublicApi;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.event.ProgressEventListener;

import java.util.ArrayList;

import javax.annotation.Nullable;

/**
 * Baseclass for a basic unit of work (called a page-job if no conditions exists, otherwise a decision-job)
 */
@PublicApi
public abstract class Job {

    /**
     * A null condition means the results are always processable.
     */
    @Nullable
    private final ConditionDefinition condition;

    /**
     * The last value sent to the listener, always between 0 and 100. It is used to suppress
     * repeated notifications.
     */
    private int progress;

    @Nullable
    private ProgressEventListener progressListener;

    /**
     * Constructor
     *
     * @param condition the condition used to decide whether the ResultActions associated with this job should be
     * executed
     */
    public Job( @Nullable ConditionDefinition condition ) {
        this.condition = condition;
    }

    /**
     * Generates the result of this Job
     *
     * @param progressListener the listener that receives progress updates, may be null
     * @return {@link JobResultContainer} with all generated data of this job
     * @throws TaskExecutionException an error occurred. The Exception will be reported to the UI.
     */
    public final JobResultContainer execute( @Nullable ProgressEventListener progressListener )
                    throws TaskExecutionException {
        // The listener is stored before run() so that setProgress() calls made inside run() reach
        // it. It replaces any listener left over from an earlier execution.
        this.progressListener = progressListener;
        // Without this reset, a second execution that reports the same percentage as the last one
        // would send no update.
        progress = 0; // reset the progress, if the job is executed multiple times

        // run() may return null, so the container is only known to be non-null after the check
        // below.
        JobResultContainer result = run();

        if( result == null ) {
            // generate a default result (empty list of result components)
            result = new ResultContainer( new ArrayList<>() );
        }

        // The condition is evaluated after run(), so it can depend on what run() produced. This
        // overwrites any processable flag that run() set on the container itself.
        result.setAreResultsProcessable( areResultsProcessable() );

        return result;
    }

    /**
     * Decides whether the results ( ie. {@link #execute(ProgressEventListener)} should be processed further (i.e. do
     * the related ResultActions have to be executed) or not
     *
     * @return true if the results of the job are processable, false otherwise
     */
    private final boolean areResultsProcessable() {
        return condition == null ? true : evaluateCondition( condition );
    }

    /**
     * Default implementation of the Job
     * 
     * @return the result
     * @throws TaskExecutionException an error occurred. The Exception will be reported to the UI.
     */
    protected abstract JobResultContainer run() throws TaskExecutionException;

    /**
     * Evaluates the condition of this job
     *
     * @param condition the condition to be evaluated. Most of the time this will be the condition hold by this job
     * @return true if condition evaluated to true, false otherwise
     */
    protected abstract boolean evaluateCondition( ConditionDefinition condition );

    /**
     * Set the progress, the owner of this job has. Call this method in your {@link #run()} method to report progress on
     * complex jobs.
     * 
     * @param progress in percent (total of the job)
     */
    protected void setProgress( int progress ) {
        // Out-of-range values are clamped, for example -5 becomes 0 and 150 becomes 100. The
        // listener is called only when the clamped value differs from the stored one.
        progress = progress < 0 ? 0 : (progress > 100 ? 100 : progress); // don't allow values < 0 or > 100
        if( progress != this.progress ) {
            this.progress = progress;
            if( progressListener != null ) {
                progressListener.progressUpdate( this.progress );
            }
        }
    }

    /**
     * Must return as fast as possible and cancel the execution as fast as possible. No save exits expected. If the
     * job need to save his results this should be made in a different method as quickly as possible.
     */
    public void stopRequested() {
        // default will do nothing. 
    }
}
