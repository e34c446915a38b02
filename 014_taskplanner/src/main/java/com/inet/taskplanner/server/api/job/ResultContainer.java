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
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Default implementation of a result container. It provides a simple container of {@link Result}s which are organized by
 * their flavor.
 */
@PublicApi
public class ResultContainer extends JobResultContainer {

    /**
     * Holds the map passed to the constructor without copying it. getMetaProperties() returns that
     * same map, so changes through either reference are shared.
     */
    private Map<String, String> metaProperties;

    /**
     * The list passed in is kept by reference, so later additions by the caller show up in
     * getFlavors() and getResults().
     */
    private final List<Result> results;

    /**
     * Constructor for result container
     * 
     * @param results the initialized list containing the {@link Result}s associated with this container
     */
    public ResultContainer( @Nonnull List<Result> results ) {
        // The default meta map is a mutable HashMap, so callers may add properties to it later.
        this( results, new HashMap<String, String>() );
    }

    /**
     * Constructor for result container
     * 
     * @param results the initialized list containing the {@link Result}s associated with this container
     * @param metaProperties the initialized map of meta proerties
     */
    public ResultContainer( @Nonnull List<Result> results, @Nonnull Map<String, String> metaProperties ) {
        this.metaProperties = metaProperties;
        this.results = results;
    }

    @Override
    public List<ResultFlavor> getFlavors() {
        // The set removes duplicates. For example, two FILE results and one TEXT result give FILE
        // and TEXT once each, in no fixed order.
        Set<ResultFlavor> flavors = new HashSet<>();
        results.forEach( result -> flavors.addAll( result.getFlavors() ) );
        return new ArrayList<>( flavors );
    }

    @Override
    @SuppressWarnings( "unchecked" )
    public <T extends Result> List<T> getResults( ResultFlavor flavor ) {
        // return all results that supports the given flavor
        return (List<T>)results.stream().filter( result -> {
            // If no result has the flavor, the filter yields an empty list rather than null, as
            // the contract requires.
            List<ResultFlavor> flavors = result.getFlavors();
            return flavors.contains( flavor );
        } ).collect( Collectors.toList() );
    }

    @Override
    public Map<String, String> getMetaProperties() {
        return metaProperties;
    }
    
    @Override
    public void cleanup() {
        // Each result is cleaned up on its own. An exception is logged and does not stop cleanup
        // of the remaining results.
        results.forEach( result -> {
            try {
                result.cleanup();
            } catch( Exception e ) {
                TaskPlannerServerPlugin.LOGGER.error( e );
            }
        } );
    }
}
