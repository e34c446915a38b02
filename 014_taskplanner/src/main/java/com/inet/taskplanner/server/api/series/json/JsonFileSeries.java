/*
 * Reads a list of rows from a JSON file or URL and offers them as a series of string maps for a
 * task. The constructor resolves the location once and refuses local file URLs to callers without
 * configuration permission. Each call to iterator reopens and parses the whole source.
 */
package com.inet.taskplanner.server.api.series.json;

import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.series.Series;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A data series that reads multiple datasets for a task from a JSON file
 */
public class JsonFileSeries implements Series
{

    /**
     * Resolved once in the constructor and read again on every iterator call.
     */
    private final URL url;

    /**
     * Create a new instance
     * 
     * @param file the file or URL of the JSON data
     */
    public JsonFileSeries( String file )
    {
        url = IOFunctions.getURLFromString( file );
        // Only the file protocol needs the permission; other URL schemes pass unchecked.
        if( "file".equals( url.getProtocol() ) && !SystemPermissionChecker.checkAccess( Permission.CONFIGURATION ) )
        {
            throw new RuntimeException( TaskPlannerServerPlugin.MSG.getMsg( "taskplanner.fileAccessDenied" ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cleanUp( boolean previewOnly ) throws Exception
    {
    }

    @SuppressWarnings("unchecked")
    @Override
    public Iterator<Map<String, String>> iterator()
    {
        // The stream can close before the iterator is returned because the whole list is parsed
        // into memory first.
        try (FastBufferedInputStream in = new FastBufferedInputStream( url.openStream() ))
        {
            // Describes List of Map of String to String, so the JSON must be an array of objects.
            JsonParameterizedType rowType =
                new JsonParameterizedType( List.class, new Type[] {new JsonParameterizedType( Map.class, new Type[] {String.class, String.class} )} );
            List<Map<String, String>> data = (List<Map<String, String>>)new Json().fromJson( in, rowType, null, null );
            return data.iterator();
        }
        catch( JsonException e )
        {
            throw new RuntimeException( TaskPlannerServerPlugin.MSG.getMsg( "series.json.jsonerror", url,
                                                                            StringFunctions.getUserFriendlyErrorMessage( e ) ),
                                        e );
        }
        catch( IOException e )
        {
            // Wrapped unchecked because iterator cannot declare checked exceptions.
            throw new RuntimeException( e );
        }
    }

}
