package com.inet.taskplanner.server.api.series;

import com.inet.annotations.PublicApi;

import java.util.Map;

/**
 * Series is an iteration of series elements. The series element is defined as a map of key-value entries.
 * A typical series is build from a list of file paths where the key is "filepath".<br>
 * <br>
 * The first element of the series can be used to get all possible key the series delivers.
 *
 * @see SeriesFactory#getKeys(SeriesDefinition)
 */
@PublicApi
public interface Series extends Iterable<Map<String, String>>
{

    /**
     * This iteration over the series is done. The logic need to free its allocated resources.
     * 
     * @param previewOnly true this method is called because a preview call is requested
     * @throws Exception ignored
     */
    void cleanUp( boolean previewOnly ) throws Exception;

    /**
     * Sets the values the trigger passed, for series that read them while iterating.
     * 
     * @param properties the values of the trigger
     */
    default void setTriggerProperties( Map<String, String> properties )
    {
    }

}
