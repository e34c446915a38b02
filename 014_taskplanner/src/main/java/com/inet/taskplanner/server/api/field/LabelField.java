package com.inet.taskplanner.server.api.field;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

/**
 * Label, that lets you more easily add additional information about the task to the task-process.
 */
@JsonData
@PublicApi
public class LabelField extends Field
{
  
  /**
   * Task label field without options.
   *
   * @param key unique task-field key
   * @param label unique task-field display name
   * @param text shown under label
   */
  public LabelField( String key, String label, String text )
  {
    // The text shown under the label is stored as the field value.
    super( FieldType.LABEL, key, label, false );
    setValue( text );
  }
}
