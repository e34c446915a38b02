package com.inet.taskplanner.server.api.field;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

/**
 * A condition which disables a field<br>
 */
@PublicApi
@JsonData
public class DisableCondition extends FieldCondition {

  private FieldCondition.OP operation;
  private String value;
  private Field field;

  /**
   * @param field the field which need to have the value value to disable this field
   * @param operation the operation to call on the value of the field
   * @param value the value of the field
   */
  public DisableCondition(Field field, OP operation, String value) {
    // The type is fixed to disabled; operation, field and value are only stored, nothing here
    // evaluates them.
    super(TYPE.disabled);
    this.operation = operation;
    this.field = field;
    this.value = value;
  }
}
