package com.inet.taskplanner.server.api.series;

import com.inet.annotations.PublicApi;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.action.PlaceholderResolver;
import com.inet.taskplanner.server.api.common.SeriesIndependentFactory;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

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
     * A trigger placeholder like {filepath}, filled with a value the trigger passes when it fires.
     */
    private static final Pattern TRIGGER_PLACEHOLDER = Pattern.compile( "\\{([^{}]+)\\}" );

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
     * Creates the series with the trigger placeholders of the definition filled from the given values.
     *
     * @param definition the definition of the series
     * @param properties the values the trigger passed, may be null
     * @param taskID optional id of the task
     * @return the series
     * @throws ValidationException if the definition cannot be filled
     */
    public T createFrom( @Nonnull SeriesDefinition definition, @Nullable Map<String, String> properties, @Nullable GUID taskID ) throws ValidationException
    {
        if( properties != null && hasTriggerPlaceholders( definition ) )
        {
            definition = definition.copyDefinition();
            for( Map.Entry<String, String> entry : definition.getProperties().entrySet() )
            {
                if( entry.getValue() != null )
                {
                    entry.setValue( new PlaceholderResolver( entry.getValue() ).withPlaceHolderCharacters( "{", "}" ).addMetaData( properties ).resolve() );
                }
            }
        }
        return createFrom( definition, taskID );
    }

    /**
     * @param definition the definition of the series
     * @param key the key of a property
     * @return true if the property holds a trigger placeholder
     */
    public boolean hasTriggerPlaceholder( @Nonnull SeriesDefinition definition, @Nonnull String key )
    {
        String value = definition.getProperty( key );
        return value != null && TRIGGER_PLACEHOLDER.matcher( value ).find();
    }

    /**
     * @param definition the definition of the series
     * @return true if any property holds a trigger placeholder
     */
    public boolean hasTriggerPlaceholders( @Nonnull SeriesDefinition definition )
    {
        for( String key : definition.getProperties().keySet() )
        {
            if( hasTriggerPlaceholder( definition, key ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @param definition the definition of the series
     * @return a summary listing the properties that hold trigger placeholders
     */
    @Nonnull
    public SummaryInfo getTriggerPlaceholderSummary( @Nonnull SeriesDefinition definition )
    {
        List<SummaryEntry> entries = new ArrayList<>();
        for( Map.Entry<String, String> entry : definition.getProperties().entrySet() )
        {
            if( hasTriggerPlaceholder( definition, entry.getKey() ) )
            {
                entries.add( new SummaryEntry( entry.getKey(), entry.getValue() ) );
            }
        }
        return new SummaryInfo( entries );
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
