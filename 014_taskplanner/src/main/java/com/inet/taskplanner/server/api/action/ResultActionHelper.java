package com.inet.taskplanner.server.api.action;

import com.inet.annotations.InternalApi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper class offering useful methods for Result Actions.
 *
 */
@InternalApi
public class ResultActionHelper
{

    public static final String PLACEHOLDER_FILENAME = "filename";

    public static final String PLACEHOLDER_DATE = "date";

    public static final String PLACEHOLDER_TIME = "time";

    /**
     * Uses the same "[" "]" delimiters as PlaceholderResolver's defaults. For example "report.pdf"
     * becomes "report yyyy-MM-dd HH-mm.pdf".
     */
    public static final String DEFAULT_FILENAME_FORMAT = "[filename] [date] [time]";

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd" );

    /**
     * Hours and minutes are separated by '-' rather than ':'; ':' is among the characters
     * normalize() replaces.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat( "HH-mm" );

    private Date currentDateTime;

    /**
     * Creates a new Helper instance using the current time information.
     */
    public ResultActionHelper()
    {
        // The time is fixed when the helper is created, so every value resolved by one instance
        // gets the same date and time.
        this.currentDateTime = new Date();
    }

    /**
     *
     * @return formated create date
     */
    public String getCurrentDate()
    {
        synchronized( dateFormat )
        {
            return dateFormat.format( currentDateTime );
        }
    }

    /**
     *
     * @return formated create time
     */
    public String getCurrentTime()
    {
        synchronized( timeFormat )
        {
            return timeFormat.format( currentDateTime );
        }
    }

    /**
     * Format the name of a given filename using the given filenameFormat.
     *
     * @param filename original to be modified
     * @param filenameFormat to use
     * @param extraProperties Additional data of the {@link JobResultContainer} which can be inserted in the filename.
     * @return formated filename
     */
    public String resolveFilenamePlaceholder( String filename, String filenameFormat,
                                            @Nullable Map<String, String> extraProperties )
    {
        return resolveValue( filename, filenameFormat, extraProperties, true );
    }

    /**
     *
     * Format a given string according to the given format. Supports the following placeholders: date, time and filename.
     * This may also be used for some properties in Result actions.
     *
     * @param filename the value for the filename placeholder
     * @param format the format with placeholders
     * @return formated string
     */
    public String resolvePlaceholder( String filename, String format )
    {
        return resolveValue( filename, format, null, false );
    }

    /**
     *
     * Format a given string according to the given format. Supports the following placeholders: date, time and filename.
     * This may also be used for some properties in Result actions.
     *
     * @param filename the value for the filename placeholder
     * @param format the format with placeholders
     * @param extraProperties additional placeholder values, may be null
     * @param usesFileSuffix if true the extension of the filename is appended when missing
     * @return formated string
     */
    private String resolveValue( String filename, String format, @Nullable Map<String, String> extraProperties,
                                 boolean usesFileSuffix )
    {
        // A null format returns null; a null filename returns the format with its placeholders
        // unresolved.
        if( format == null || filename == null )
        {
            return format;
        }

        String extension = "";
        // Strips every leading separator, e.g. "/\a.txt" becomes "a.txt".
        while( filename.startsWith( "/" ) || filename.startsWith( "\\" ) )
        {
            filename = filename.substring( 1 );
        }
        if( !filename.trim().isEmpty() )
        {
            // Only the first separator splits the name, and '/' is preferred over '\'. The part
            // from the separator on is treated as extension: "a.b/c" gives filename "a" and
            // extension ".b/c".
            int index = filename.indexOf( '/' );
            if( index == -1 )
            {
                index = filename.indexOf( '\\' );
            }
            if( index > 0 )
            {
                extension = filename.substring( index );
                filename = filename.substring( 0, index );
            }

            index = filename.lastIndexOf( '.' );
            // index > 0 keeps names like ".env" whole, with no extension.
            if( index > 0 )
            {
                extension = filename.substring( index ) + extension;
                filename = filename.substring( 0, index );
            }
        }

        Map<String, String> placeholderMap = new HashMap<>();
        if( extraProperties != null )
        {
            placeholderMap.putAll( extraProperties );
        }

        // Built-in keys are put after the extra properties, so they override extra entries with
        // the same key.
        placeholderMap.put( ResultActionHelper.PLACEHOLDER_FILENAME, filename );
        placeholderMap.put( ResultActionHelper.PLACEHOLDER_DATE, getCurrentDate() );
        placeholderMap.put( ResultActionHelper.PLACEHOLDER_TIME, getCurrentTime() );

        PlaceholderResolver resolver = new PlaceholderResolver( format );
        resolver.addMetaData( placeholderMap );
        // Keys are case-sensitive and must appear in brackets, e.g. "[date]".
        String result = resolver.resolve();

        // Appended only when missing, compared case-insensitively: format "[filename].PDF" with
        // "a.pdf" stays "a.PDF".
        if( usesFileSuffix && !extension.isEmpty() && !result.toLowerCase().endsWith( extension.toLowerCase() ) )
        {
            result += extension;
        }
        return result;
    }

    /**
     * Get a property from map with a default. This method returns the default if the key don't exits or the value of the
     * property is empty (null or all whitespaces).
     *
     * @param properties where property is stored
     * @param property with the key to load
     * @param defaultValue if the property is empty
     * @return the property or defaultValue if it is empty
     */
    public static String getNonEmptyProperty( Map<String, String> properties, String property, String defaultValue )
    {
        String value = properties.get( property );
        // Whitespace-only counts as empty; any other value is returned untrimmed.
        if( value == null || value.trim().isEmpty() )
        {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Get a property from map. This method returns an empty string if the key don't exits or the value of the property is
     * empty (null or all whitespaces).
     *
     * @param properties where property is stored
     * @param property with the key to load
     * @return the property or empty string if it is empty
     */
    public static String getNonEmptyProperty( Map<String, String> properties, String property )
    {
        return getNonEmptyProperty( properties, property, "" );
    }

    /**
     * Removes special characters from the given Object by converting it to String and returns the normalized String
     *
     * @param input given Object
     * @return normalized String
     */
    public static @Nonnull String normalize( @Nullable Object input )
    {
        if( input == null )
        {
            input = "";
        }
        String msg = input.toString().trim();
        // After trimming, each of \ / : ? * " < > | becomes '-', e.g. " a/b:c " gives "a-b-c"; all
        // other characters pass unchanged.
        return msg.replace( '\\', '-' ).replace( '/', '-' ).replace( ':', '-' ).replace( '?', '-' ).replace( '*', '-' )
                .replace( '\"', '-' ).replace( '<', '-' ).replace( '>', '-' ).replace( '|', '-' );
    }
}
