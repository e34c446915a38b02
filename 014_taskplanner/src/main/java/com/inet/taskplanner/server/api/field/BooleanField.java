package com.inet.taskplanner.server.api.field;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

/**
 * A boolean field, represented by a checkbox
 */
@PublicApi
@JsonData
public class BooleanField extends Field {

  /**
   * internal data
   */
  private String postText;
  /**
   * internal data
   */
  private String tooltip;

  /**
   * @param key the key
   * @param label the label
   */
  public BooleanField(String key, String label ) {
    super(FieldType.BOOLEAN, key, label);
    // Starts unchecked; the value is the string "false", not a boolean.
    setValue( "false" );
  }

  /**
   * @param key key
   * @param label a value
   * @param postText a label behind this field (optional)
   */
  public BooleanField(String key, String label, String postText) {
    // postText and tooltip stay null unless given through the longer constructors.
    this( key, label );
    this.postText = postText;
  }

  /**
   * @param key key
   * @param label a value
   * @param postText a label behind this field (optional)
   * @param tooltip a tooltip to this field (optional)
   */
  public BooleanField(String key, String label, String postText, String tooltip) {
    this( key, label, postText);
    this.tooltip = tooltip;
  }
}
