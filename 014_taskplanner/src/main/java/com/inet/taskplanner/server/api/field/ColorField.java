package com.inet.taskplanner.server.api.field;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

/**
 * A Field in which a color can be selected.
 */
@PublicApi
@JsonData
public class ColorField extends Field {

  /**
   * A field to select a color
   *
   * @param key see {@link Field}
   * @param label see {@link Field}
   */
  public ColorField(String key, String label) {
    // Only sets the COLOR type; the inherited patch methods leave values untouched.
    super(FieldType.COLOR, key, label);
  }
}
