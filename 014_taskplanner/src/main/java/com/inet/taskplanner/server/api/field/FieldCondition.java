package com.inet.taskplanner.server.api.field;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

/**
 * The base for a task based condition for a {@link Field}
 */
@PublicApi
@JsonData
public abstract class FieldCondition {

  /**
   * this sets the type of condition<br>
   *
   */
  @PublicApi
  @JsonData
  public enum TYPE {
    /**
     * the condition will have an influence on the internal visibility of the target field.
     */
    visible,
    /**
     * the condition will have an influence on the internal disability of the target field.
     */
    disabled
  }

  /**
   * these are the operations to compare two string values
   */
  @PublicApi
  @JsonData
  public enum OP {
    /**
     * equals = value of target field equals value of source field
     */
    equals,
    /**
     * not equal = value of target field not equal to value of source field
     */
    notequal,
    /**
     * valie of source field starts with target field value.
     */
    startswith
  }

  /**
   * Set by subclasses through the constructor; visible or disabled decides what a match does to
   * the target field.
   */
  private TYPE type;

  /**
   * Not called in code; kept for reflective construction.
   */
  @SuppressWarnings("unused")
  private FieldCondition() {
  }

  /**
   * @param type the type of condition
   */
  protected FieldCondition(TYPE type) {
    setType(type);
  }

  /**
   * @return the condition type
   */
  protected TYPE getType() {
    return type;
  }

  /**
   * @param type the type of condition
   */
  protected void setType(TYPE type) {
    this.type = type;
  }

  /**
   * A condition that will make the field visible {@link #TYPE.visible}
   * @param field to compare with
   * @param operation operation
   * @param value value to compare with
   * @return a configured FieldCondition
   */
  public static FieldCondition visible(Field field, OP operation, String value) {
    // Returns the base type; the arguments go unchanged to the VisibleCondition constructor.
    return new VisibleCondition(field, operation, value);
  }

  /**
   * A condition that will disable the field {@link #TYPE.disabled}
   * @param field to compare with
   * @param operation operation
   * @param value value to compare with
   * @return a configured FieldCondition
   */
  public static FieldCondition disabled(Field field, OP operation, String value) {
    // Same shape as visible, producing a DisableCondition whose type is fixed to disabled.
    return new DisableCondition(field, operation, value);
  }
}
