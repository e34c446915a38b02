package com.inet.taskplanner.server.api.action;

import com.inet.annotations.InternalApi;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class can resolve placeholders in strings.
 */
@InternalApi
public class PlaceholderResolver
{
    @Nonnull
    private String message;

    private List<Map<String, String>> metaDataList = new ArrayList<>();

    /**
     * Start at MAX_VALUE and end at 0 so the first match sets both through min and max; an end of
     * 0 means no placeholder matched.
     */
    private int placeholderStart = Integer.MAX_VALUE;

    private int placeholderEnd = 0;

    @Nonnull
    private String startDelimiter = "[";

    @Nonnull
    private String endDelimiter = "]";

    /**
     * Constructor for PlaceholderResolver with message to resolve.
     * 
     * @param message the message to resolve
     */
    public PlaceholderResolver( @Nullable String message )
    {
        this.message = message != null ? message : "";
    }

    /**
     * Add results with meta data to this message. May fulfill placeholder with matching keys.
     * 
     * The properties are case-sensitive. Placeholders must match exactly, including case and spaces.
     * 
     * @param resultContainerList list of {JobResultContainer} containing the meta data map
     * @return this
     */
    public PlaceholderResolver addMetaData( @Nonnull List<JobResultContainer> resultContainerList )
    {
        for( JobResultContainer resultContainer : resultContainerList )
        {
            addMetaData( resultContainer.getMetaProperties() );
        }
        return this;
    }

    /**
     * Add meta data to this message. May fulfill placeholder with matching keys.
     * 
     * The properties are case-sensitive. Placeholders must match exactly, including case and spaces.
     * 
     * @param metaProperties the meta data map, null is ignored
     * @return this
     */
    public PlaceholderResolver addMetaData( @Nullable Map<String, String> metaProperties )
    {
        if( metaProperties == null )
        {
            return this;
        }
        // The map is kept even if none of its keys matched, because resolve() iterates all added
        // maps.
        metaDataList.add( metaProperties );
        for( Map.Entry<String, String> property : metaProperties.entrySet() )
        {
            // The key is built with the delimiters current at this moment, and only its first
            // occurrence widens the range. The range spans from the earliest to the latest match
            // over all maps added so far.
            String key = startDelimiter + property.getKey() + endDelimiter;
            int index = message.indexOf( key );
            if( index >= 0 )
            {
                placeholderStart = Math.min( placeholderStart, index );
                placeholderEnd = Math.max( placeholderEnd, index + key.length() );
            }
        }
        return this;
    }

    /**
     * Resolve meta data properties and insert them in the message.
     * 
     * @return the message with meta data inserted for placeholder properties
     */
    public String resolve()
    {
        // Nothing matched, so the message is returned untouched, with no trimming.
        if( placeholderEnd == 0 )
        {
            return message; // no placeholder found
        }
        // Widens the range to whole lines: from just after the preceding line break through the
        // line breaks ending the last placeholder line.
        moveToLineStart();
        moveToLineEnd();
        StringBuilder sb = new StringBuilder();
        sb.append( message.substring( 0, placeholderStart ) );
        String block = message.substring( placeholderStart, placeholderEnd );
        String text = block;

        // Find the last meta data map which contains a ticket ID.
        Map<String, String> lastContainerMetaProps = metaDataList.stream().filter( map -> map.containsKey( "Ticket ID" ) )
                .reduce( ( first, second ) -> second ).orElse( null );

        for( Map<String, String> metaProperties : metaDataList )
        {
            for( Map.Entry<String, String> property : metaProperties.entrySet() )
            {
                String key = startDelimiter + property.getKey() + endDelimiter;
                if( !block.contains( key ) )
                {
                    continue;
                }
                String value = property.getValue();
                if( value == null )
                {
                    value = "";
                }
                // Identity comparison, so an equal but distinct map is not trimmed.
                if( metaProperties == lastContainerMetaProps )
                {
                    // Only the values of that last map are trimmed.
                    value = value.trim();
                }
                // The key is gone from text because an earlier map already filled it, so that copy
                // is flushed and a fresh copy of the block is started. The block therefore repeats
                // once per map: "Name: [n]\n" with maps {n=a} and {n=b} gives "Name: a\nName:
                // b\n".
                if( !text.contains( key ) )
                {
                    sb.append( text );
                    text = block;
                }
                text = text.replace( key, value );
            }
        }
        sb.append( text );
        sb.append( message.substring( placeholderEnd ) );
        return sb.toString();
    }

    private void moveToLineStart()
    {
        // Walks back to just after the previous '\n' or '\r'; with none, the loop ends at -1 and
        // the clamp below sets 0.
        while( placeholderStart >= 0 )
        {
            char character = message.charAt( placeholderStart );
            switch( character )
            {
                case '\n':
                case '\r':
                    placeholderStart++;
                    return;
            }
            placeholderStart--;
        }
        placeholderStart = Math.max( placeholderStart, 0 );
    }

    private void moveToLineEnd()
    {
        boolean lineBreak = false;
        // Moves past the end of the line and through all following line break characters, so
        // "\r\n" and blank lines fall inside the block; it stops at the first other character.
        while( placeholderEnd < message.length() )
        {
            char character = message.charAt( placeholderEnd );
            switch( character )
            {
                case '\n':
                case '\r':
                    lineBreak = true;
                    break;
                default:
                    if( lineBreak )
                    {
                        return;
                    }
            }
            placeholderEnd++;
        }
        placeholderEnd = Math.min( placeholderEnd, message.length() );
    }

    /**
     * Set the placeholder characters used for replacing properties.
     * 
     * Defaults are '[' and ']'.
     * 
     * @param startDelimiter the delimiter which is prepended to keys
     * @param endDelimiter the delimiter which is appended to keys
     * @return this
     */
    public @Nonnull PlaceholderResolver withPlaceHolderCharacters( @Nonnull String startDelimiter,
                                                                   @Nonnull String endDelimiter )
    {
        // Call this before addMetaData, because the match range is computed there with the
        // delimiters set at that time.
        this.startDelimiter = startDelimiter;
        this.endDelimiter = endDelimiter;
        return this;
    }
}
