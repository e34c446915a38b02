package com.inet.taskplanner.server.api.field;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

/**
 * A Field where a Date/Calendar can be entered.<br>
 */
@PublicApi
@JsonData
public class DateField extends Field {

  /**
   * A field where a date can be entered
   *
   * @param key parameter key of the param, id to access this param
   * @param label human readable name of the param
   */
  public DateField(String key, String label) {
    // Only sets the DATE type; series and result placeholders are left unresolved in values.
    super(FieldType.DATE, key, label);
  }
}
