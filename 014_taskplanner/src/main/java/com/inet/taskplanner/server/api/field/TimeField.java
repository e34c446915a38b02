package com.inet.taskplanner.server.api.field;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

/**
 * Time field for task.
 */
@JsonData
@PublicApi
public class TimeField extends Field
{
  /**
   * Date and/or time input for task.
   *
   * @param key the unique task-field key
   * @param label the display name
   */
  public TimeField( String key, String label )
  {
    // No placeholder overrides, so Field's patching behaviour applies to time values.
    super( FieldType.TIME, key, label  );
  }

}
