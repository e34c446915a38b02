/*
 * Lists the kinds of input field the user interface can show; Field subclasses pass one of these
 * to the Field constructor, as CurrencyField does with CURRENCY and HtmlTextAreaField with
 * TEXTAREA_HTML.
 */
package com.inet.taskplanner.server.api.field;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

/**
 * All available Field types.
 */
@PublicApi
@JsonData
public enum FieldType
{

  SELECT,

  SELECT_INPUT,

  SELECT_INPUT_MULTI,

  TEXTFIELD,

  TEXTAREA,

  TEXTAREA_HTML,

  PASSWORD,

  LINK,

  GROUP,

  LABEL,

  BOOLEAN,

  FILE,

  FOLDER,

  FILE_OR_FOLDER,

  DATE,

  TIME,

  COLOR,

  FIX_NUMBER,

  UNIT_FIX_NUMBER,

  FLOAT_NUMBER,

  UNIT_FLOAT_NUMBER,

  NUMBER_RANGE,

  /**
   * @see CurrencyField
   */
  CURRENCY,

  STRING_TABLE
}
