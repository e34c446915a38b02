package com.inet.taskplanner.server.api.job;

import com.inet.annotations.PublicApi;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.event.ProgressEventListener;

import java.util.ArrayList;

import javax.annotation.Nullable;

/**
 * A job to check and manipulate data.
 * 
 *
 */
@PublicApi
public abstract class Job
{

  private int progress;

  @Nullable
  private final ConditionDefinition condition;

  @Nullable
  private ProgressEventListener progressListener;

  /**
   * Create a new Job
   * 
   * @param condition that can be null or a defined {@link ConditionDefinition}
   */
  public Job( @Nullable ConditionDefinition condition )
  {
    this.condition = condition;
  }

  /**
   * Executes the job. If {@link #run()} returns null, an empty {@link ResultContainer} is created. Whether the results
   * are processable is set from the condition.
   * 
   * @param progressListener can be null
   * @return the result of the job
   * @throws TaskExecutionException that the task is currently not executable
   */
  public final JobResultContainer execute( @Nullable ProgressEventListener progressListener )
    throws TaskExecutionException
  {
    // The listener is replaced on every execute call, and progress is reset to 0. A later
    // setProgress(0) therefore sends no update, while the first nonzero value does.
    this.progressListener = progressListener;
    progress = 0;
    JobResultContainer overallResult = run();
    if( overallResult == null )
    {
      overallResult = new ResultContainer( new ArrayList<>() );
    }
    // The condition is evaluated after run, and it overrides any processable flag that run set on
    // the container.
    overallResult.setAreResultsProcessable( areResultsProcessable() );
    return overallResult;
  }

  private final boolean areResultsProcessable()
  {
    // With no condition, results are always processable and evaluateCondition is never called.
    if( condition == null )
    {
      return true;
    }
    else
    {
      return evaluateCondition( condition );
    }
  }

  /**
   * Runs the job. If null is returned an empty {@link ResultContainer} is created.
   * 
   * @return the result of the job, can be null
   * @throws TaskExecutionException that the task is currently not executable
   */
  protected abstract JobResultContainer run() throws TaskExecutionException;

  /**
   * Calculates whether the results should be processed. Only called if a condition was given in the constructor.
   * 
   * @param condition the definition of the condition
   * @return true if the results are processable
   */
  protected abstract boolean evaluateCondition( ConditionDefinition condition );

  /**
   * Set progress of the current job between 0 and 100. Values above and below are automatically truncated. If a
   * ProgressEventListener is set, it is notified about the new progress. If the value don't change, this method end
   * immediately.
   * 
   * @param progressInPercent the new progress between 0 and 100
   */
  protected void setProgress( int progressInPercent )
  {
    // Out-of-range input is clamped, so -5 becomes 0 and 150 becomes 100. The listener is notified
    // only when the clamped value differs from the current one.
    if( progressInPercent < 0 )
    {
      progressInPercent = 0;
    }
    else if( progressInPercent > 100 )
    {
      progressInPercent = 100;
    }
    if( progressInPercent != progress )
    {
      progress = progressInPercent;
      if( progressListener != null )
      {
        progressListener.progressUpdate( this.progress );
      }
    }
  }

  /**
   * The job should cancel as soon as possible. Does nothing by default.
   */
  public void stopRequested()
  {
    // can be overwritten
  }
}
