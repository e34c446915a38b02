package com.inet.taskplanner.server.api.field;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.taskplanner.server.api.action.PlaceholderResolver;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import java.util.List;
import java.util.Map;

/**
 * Value list field for task. Pick a value from a list of predetermined values.
 * The value list comes from an additional configJson DataSet.
 */
@JsonData
@PublicApi
public class SelectInputField extends Field
{
  /**
   * typeId is only written here and not read by code in this class.
   */
  @SuppressWarnings( "unused" )
  private int typeId;

  private String display;

  /**
   * Defaults to false, so placeholder handling falls back to the base class until
   * setAllowCustomValues(true) is called.
   */
  private boolean customValues;

  /**
   * Value list field for task.
   *
   * @param key the unique task-field key
   * @param label the display name
   * @param typeID the entity id
   */
  public SelectInputField( String key, String label, int typeID )
  {
    super( FieldType.SELECT_INPUT, key, label );
    this.typeId = typeID;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setValue( String value )
  {
    super.setValue( value );
  }

  /**
   * set the displayed value.
   *
   * @param value the displayed value
   */
  public void setDisplay(String value){
    this.display = value;
  }

  /**
   * if true, then the user can provide own values
   * 
   * @param customValues if true, then the user can provide own values
   */
  public void setAllowCustomValues( boolean customValues )
  {
    this.customValues = customValues;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String patchSeriesPlaceholderInValue( String input, Map<String, String> props )
  {
    // Without custom values, the base class handling applies. With them, typed text is patched
    // like a TextField.
    if( !customValues )
    {
      return super.patchSeriesPlaceholderInValue( input, props ); 
    }
    return replaceSeriesPlaceholders( input, props );
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String patchResultPlaceholderInValue( String input, List<JobResultContainer> resultList )
  {
    if( !customValues )
    {
      return super.patchResultPlaceholderInValue( input, resultList );
    }
    // null is returned as is, so the resolver never receives null.
    if( input == null )
    {
      return input;
    }
    return new PlaceholderResolver( input ).addMetaData( resultList ).resolve();
  }
}
