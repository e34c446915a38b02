package com.inet.taskplanner.server.api.job;

import com.inet.annotations.PublicApi;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A container of the {@link Result}s of a {@link Job}.
 *
 */
@PublicApi
public abstract class JobResultContainer
{

  /**
   * New containers start as processable. Job.execute always overwrites this flag with the result
   * of its condition.
   */
  private boolean resultsProcessable = true;

  /**
   * Check whether any results should be processed or not.
   * 
   * @return true if results can/should be processed
   */
  public boolean areResultsProcessable()
  {
    return resultsProcessable;
  }

  /**
   * Set whether any results should be processed or not.
   * 
   * @param areResultsProcessable true if results can/should be processed
   */
  public void setAreResultsProcessable( boolean areResultsProcessable )
  {
    // Setting this to false marks the container's results as not to be processed.
    this.resultsProcessable = areResultsProcessable;
  }

  /**
   * Get a list of all {@link ResultFlavor} of the contained results.
   * 
   * @return list of flavors
   */
  @Nonnull
  public abstract List<ResultFlavor> getFlavors();

  /**
   * Get only the results with the specified {@link ResultFlavor}.
   * 
   * @param flavor the flavor to filter the results
   * @return list of all results with the given flavor
   */
  @Nonnull
  public abstract List<Result> getResults( @Nonnull ResultFlavor flavor );

  /**
   * Get a map of the meta properties of this container.
   * 
   * @return a map of the meta properties
   */
  @Nonnull
  public abstract Map<String, String> getMetaProperties();

  /**
   * Clean up the results.
   */
  public abstract void cleanup();
}
