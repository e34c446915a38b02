package com.inet.taskplanner.server.api.field;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

/**
 * Value list field for task. Pick values from a list of predetermined values.
 * The value list comes from an additional configJson data set.
 */
@JsonData
@PublicApi
public class SelectInputFieldMulti extends Field
{
  /**
   * typeId and display are only written in this class.
   */
  @SuppressWarnings( "unused" )
  private int typeId;

  @SuppressWarnings( "unused" )
  private String display;

  /**
   * Value list field for task with multiselect.
   *
   * @param key the unique task-field key
   * @param label the display name
   * @param typeID the entity id
   */
  public SelectInputFieldMulti( String key, String label, int typeID )
  {
    super( FieldType.SELECT_INPUT_MULTI, key, label );
    this.typeId = typeID;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void setValue( String value )
  {
    // Only delegates. There is no custom-value handling here, so placeholder patching always uses
    // the Field behaviour.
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
}
