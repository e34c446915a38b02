package com.inet.taskplanner.server.api.field;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

/**
 * A condition for a task field. Only if this condition is true, the field will be visible.
 */
@JsonData
@PublicApi
public class VisibleCondition extends FieldCondition
{

  private OP operation;
  private String value;
  private Field field;

  /**
   * A condition for a task field. Only if this condition is true, the field will be visible.
   *
   * @param field the field to get the status from
   * @param operation the comparing operation to compare the value of the field with
   * @param value the value to compare the value of the field with    
   */
  public VisibleCondition( Field field, OP operation, String value )
  {
    // The condition type is always visible. The field is held by reference, and its value is
    // compared with value using operation.
    super( TYPE.visible );
    this.operation = operation;
    this.field = field;
    this.value = value;
  }
}
