package com.inet.taskplanner.server.api.job;

import com.inet.annotations.PublicApi;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Base implementation of the JobResultContainer.
 * 
 *
 */
@PublicApi
public class ResultContainer extends JobResultContainer
{

  private final List<Result> results;

  private Map<String, String> metaProperties;

  /**
   * Create a new ResultContainer with only results and no metaProperties
   * 
   * @param result the orginal result
   */
  public ResultContainer( @Nonnull List<Result> result )
  {
    // This uses a fresh mutable HashMap, so the meta properties are empty but can still be added
    // to.
    this( result, new HashMap<>() );
  }

  /**
   * Create a new ResultContainer
   * 
   * @param result the original result
   * @param properties the meta properties for the result
   */
  public ResultContainer( @Nonnull List<Result> result, @Nonnull Map<String, String> properties )
  {
    // Both arguments are kept by reference. Later changes the caller makes to the list or map show
    // up in this container.
    metaProperties = properties;
    results = result;
  }

  @Override
  public List<ResultFlavor> getFlavors()
  {
    // The set drops flavors shared by several results, so the order of the returned list is not
    // defined.
    HashSet<ResultFlavor> flavors = new HashSet<>();
    results.forEach( el -> flavors.addAll( el.getFlavors() ) );
    return new ArrayList<>( flavors );
  }

  @Override
  public List<Result> getResults( ResultFlavor flavor )
  {
    // A result that has several flavors appears in the list for each of them.
    return results.stream().filter( el -> el.getFlavors().contains( flavor ) ).collect( Collectors.toList() );
  }

  @Override
  public Map<String, String> getMetaProperties()
  {
    return metaProperties;
  }

  @Override
  public void cleanup()
  {
    results.forEach( result -> {
      // A failing result is logged, and cleanup continues with the remaining results.
      try
      {
        result.cleanup();
      }
      catch( Exception e )
      {
        TaskPlannerServerPlugin.LOGGER.error( e );
      }
    } );
  }

}
