/*
 * Converts a task's series between SeriesDefinition and a JSON shape of extension id and property
 * map. from copies the id and properties for output. toSeries builds a definition from a
 * description and validates it with the SeriesFactory registered under the id. A missing
 * description gives null, and an unknown id or failed validation gives a ClientMessageException.
 */
package com.inet.taskplanner.webapi.handler.guid.viewtask;

import com.inet.annotations.JsonData;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * JSON data definition for a series
 */
@Schema( description = "Container for settings of a series task." )
@JsonData
public class SeriesDescription
{
  @Schema( description = "Unique identifier of the series.", example = "series123" )
  private String id;

  @Schema( description = "Properties of the series." )
  private Map<String, String> properties;

  private SeriesDescription()
  {
  }

  /**
   * Create a new {@link SeriesDescription}
   * 
   * @param seriesDefinition the {@link SeriesDefinition}
   * @return the new instance
   */
  public static SeriesDescription from( SeriesDefinition seriesDefinition )
  {
    SeriesDescription description = new SeriesDescription();
    description.id = seriesDefinition.getExtensionName();
    description.properties = seriesDefinition.getProperties();
    return description;
  }

  /**
   * Convert a {@link SeriesDescription} to a {@link SeriesDefinition}
   *
   * @param seriesDescription a {@link SeriesDescription}
   * @return the {@link SeriesDefinition}
   */
  public static SeriesDefinition toSeries( @Nullable SeriesDescription seriesDescription )
  {
    // A missing series maps to null rather than an error.
    if( seriesDescription == null )
    {
      return null;
    }
    // The definition is built before the factory lookup. Unlike jobs and result actions, no
    // property values are filled in from factory fields.
    SeriesDefinition series = new SeriesDefinition( seriesDescription.id, seriesDescription.properties );
    try
    {
      // The factory is looked up by the same id that was stored in the definition.
      SeriesFactory<?> factory = ServerPluginManager.getInstance().getSingleInstanceByName( SeriesFactory.class, seriesDescription.id, false );
      if( factory == null )
      {
        throw new ClientMessageException( "Unknown series: " + seriesDescription.id );
      }
      // Only the series itself is checked here. When validation passes, the definition built above
      // is returned without further change.
      factory.validate( series, null );
    }
    catch( ValidationException e )
    {
      // Unlike the job and result action conversions, the validation failure is rethrown as a
      // client message without being logged.
      throw new ClientMessageException( e.getMessage() );
    }
    return series;
  }

}
