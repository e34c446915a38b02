package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;
import com.inet.taskplanner.server.api.field.Field;

import java.util.List;

/**
 * Description of an available job with additional condition field definitions.
 */
@JsonData
public class AvailableJobDescription extends AvailableSettingsDescription
{

  /**
   * Left null until setConditionFields is called; the list is stored as given, so later changes by
   * the caller show here.
   */
  private List<Field> conditionFields;

  /**
   * @param id          the id
   * @param name        the name
   * @param description the description
   * @param helpKey     the help key
   */
  public AvailableJobDescription( String id, String name, String description, String helpKey )
  {
    super( id, name, description, helpKey );
  }

  /**
   * Sets the condition fields.
   *
   * @param conditionFields the condition fields
   */
  public void setConditionFields( List<Field> conditionFields )
  {
    this.conditionFields = conditionFields;
  }

}
