package com.inet.taskplanner.server.api.field;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

import java.util.Map;

/**
 * A text field for entering a filename.
 */
@PublicApi
@JsonData
public class FilenameField extends Field {

  /**
   * A simply field for entering a filename. eg: test.txt
   *
   * @param key see {@link Field}
   * @param label see {@link Field}
   */
  public FilenameField(String key, String label) {
    // Rendered as a plain TEXTFIELD; only series placeholders are replaced, result placeholders
    // stay as entered.
    super(FieldType.TEXTFIELD, key, label);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String patchSeriesPlaceholderInValue(String value, Map<String, String> seriesProperties) {
    return replaceSeriesPlaceholders(value, seriesProperties);
  }

}
