package com.inet.taskplanner.server.api.field;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

/**
 * These are the types for {@link Field}
 *
 */
@JsonData
@PublicApi
public enum FieldType {

  /**
   * A simple dropdown field
   */
  SELECT,
  /**
   * A field consisting of a dropdown and an input field
   */
  SELECT_INPUT,
  /**
   * A field consisting of a dropdown and an input field, where multiple entries can be added
   */
  SELECT_INPUT_MULTI,
  /**
   * A one-line text field
   */
  TEXTFIELD,
  /**
   * A text area (multiple lines)
   */
  TEXTAREA,
  /**
   * A rich text editor
   */
  TEXTAREA_HTML,
  /**
   * A one-line text field for password entry
   */
  PASSWORD,
  /**
   * Special Field to contain a link
   */
  LINK,
  /**
   * plain representation in javascript to group fields under a group headline
   */
  GROUP,
  /**
   * A Text field which is not editable
   */
  LABEL,
  /**
   * A boolean value, represented by a checkbox
   */
  BOOLEAN,
  /**
   * a field, for entering a filename
   */
  FILE,
  /**
   * a field, for entering a folder
   */
  FOLDER,
  /**
   * a field, for enrtering a file or a folder
   */
  FILE_OR_FOLDER,

  /**
   * a simple date field
   */
  DATE,
  /**
   * a simple datetime field
   */
  DATE_TIME,
  /**
   * a simple time field
   */
  TIME,
  /**
   * a field to select a color
   */
  COLOR,
  /**
   * an integer only field.
   */
  FIX_NUMBER,
  /**
   * an integer only field with a unit
   */
  UNIT_FIX_NUMBER,
  /**
   * a field to add a floating point number
   */
  FLOAT_NUMBER,
  /**
   * a field to add a floating point number with a unit
   */
  UNIT_FLOAT_NUMBER,
  /**
   * a field holding an range, from - to, of numbers
   */
  NUMBER_RANGE,
  /**
   * a field for holding a currency based number
   */
  CURRENCY,
  /**
   * a table field
   */
  STRING_TABLE
}
