package com.inet.taskplanner.server.api.series;

import com.inet.annotations.PublicApi;
import com.inet.taskplanner.server.api.common.SeriesIndependentFactory;
import com.inet.taskplanner.server.api.common.SummaryInfo;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;

/**
 * Factory that works with a certain {@link SeriesDefinition} and deliver a matching {@link Series}. 
 *
 * @param <T> the {@link Series} type
 */
@PublicApi
public abstract class SeriesFactory<T extends Series>
        extends SeriesIndependentFactory<T, SeriesDefinition, SeriesInfo, SummaryInfo>
{
    /**
     * Create a new instance
     * 
     * @param extensionName the name of this extension
     */
    public SeriesFactory( String extensionName )
    {
        super( extensionName );
    }

    /**
     * Get all possible keys the series deliver, taken from its first element.
     * 
     * @param definition the definition of the series
     * @return A set of all keys, compared case insensitive.
     * @see SeriesDefinition#setCachedKeys(Set)
     */
    @Nonnull
    public Set<String> getKeys( @Nonnull SeriesDefinition definition )
    {
        // No task ID is available here, so null is passed. An exception from createInstanceFrom
        // itself is not caught.
        Series series = createInstanceFrom( definition, null );
        // Case-insensitive and sorted, so "FilePath" and "filepath" collapse into one key.
        Set<String> keys = new TreeSet<>( String.CASE_INSENSITIVE_ORDER );
        try
        {
            // Only the first element is read. Any failure while connecting or reading is swallowed
            // and yields an empty set.
            Iterator<Map<String, String>> iterator = series.iterator();
            if( iterator.hasNext() )
            {
                keys.addAll( iterator.next().keySet() );
            }
        }
        catch( Exception e )
        {
            // ignore
        }
        try
        {
            // Always attempted, even after a failed read, with previewOnly true.
            series.cleanUp( true );
        }
        catch( Exception e )
        {
            // ignore
        }
        return keys;
    }

}
