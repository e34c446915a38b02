package com.inet.taskplanner.server.api.field;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

/**
 * Several lines of input fields for task.
 * Use this field if you want to specify more than two fixed columns.
 */
@JsonData
@PublicApi
public class TableField extends Field
{
  private String[] columns;

  /**
   * Several lines of input fields for task.
   *
   * @param key the unique task-field key
   * @param label the unique task-field display name
   * @param columns column names
   */
  public TableField( String key, String label, String[] columns )
  {
    super(FieldType.STRING_TABLE, key, label);
    // The array is stored by reference. Later changes to the caller's array show up in the field.
    this.columns = columns;
  }
}
