package com.inet.taskplanner.server.api.field;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.taskplanner.server.api.action.PlaceholderResolver;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import java.util.List;
import java.util.Map;

/**
 * Number field that lets you more easily add additional information about the task setup.
 */
@JsonData
@PublicApi
public class NumberField extends Field
{
  private List<UnitConfigProperty.Unit> units;

  /**
   * Number input for task.
   * 
   * @param key the unique task-field key
   * @param label the display name
   */
  public NumberField( String key, String label )
  {
    super( FieldType.FIX_NUMBER, key, label );
  }

  /**
   * Number input with unit for task.
   * 
   * @param key the unique task-field key
   * @param label the display name
   * @param units the units
   */
  public NumberField( String key, String label, List<UnitConfigProperty.Unit> units )
  {
    // Only this constructor sets units. The two-argument constructor leaves them null.
    super( FieldType.UNIT_FIX_NUMBER, key, label );
    this.units = units;
  }

  /**
   * checks if a string is a valid number.
   * 
   * @param value the input string
   * @return true if valid
   */
  public static boolean isValidValue( String value )
  {
    try
    {
      // This accepts a single bracketed placeholder such as "[count]", or anything Integer.valueOf
      // parses, such as "-42". "3.5", "[]" and values beyond int range are rejected.
      // Integer.valueOf never returns null, so the second test is true whenever parsing succeeds.
      return value.matches( "^\\[[^\\]]+?\\]$" ) || Integer.valueOf( value ) != null;
    }
    catch( NullPointerException | NumberFormatException e )
    {
      return false;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String patchResultPlaceholderInValue( String replace, List<JobResultContainer> resultList )
  {
    if( replace == null )
    {
      return replace;
    }
    return new PlaceholderResolver( replace ).addMetaData( resultList ).resolve();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String patchSeriesPlaceholderInValue( String replace, Map<String, String> props )
  {
    // Plain replacement, without the HTML decoding of HtmlTextAreaField.
    return replaceSeriesPlaceholders( replace, props );
  }

}
