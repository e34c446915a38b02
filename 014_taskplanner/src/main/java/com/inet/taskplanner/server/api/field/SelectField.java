package com.inet.taskplanner.server.api.field;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.config.structure.model.LocalizedKey;

import java.util.List;

/**
 * Value list field for task. Pick a value from the predetermined values.
 */
@JsonData
@PublicApi
public class SelectField extends Field
{
  private List<LocalizedKey> values;

  /**
   * Value list field for task.
   *
   * @param key the unique task-field key
   * @param label the unique task-field display name
   * @param values values
   */
  public SelectField(String key, String label, List<LocalizedKey> values)
  {
    super( FieldType.SELECT, key, label );
    // The list is kept by reference, and getValues returns the same instance. Changes made by the
    // caller through either path show in the field.
    this.values = values;
  }

  /**
   * get the values of this select.
   *
   * @return the values of this select
   */
  public List<LocalizedKey> getValues()
  {
    return values;
  }
}
