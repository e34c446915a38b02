package com.inet.taskplanner.server.api.field;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.lib.util.StringFunctions;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A base class for dynamic insertable fields.
 */
@PublicApi
@JsonData
public abstract class Field {

  private List<FieldCondition> conditions;
  /**
   * Held as a string, so the String constructors allow types outside FieldType.
   */
  private String type;
  private String key;
  private String label;
  private String placeholder;
  private String value;
  /**
   * Defaults to true; only the four-argument constructors or setValueSavable turn it off.
   */
  private boolean valueSavable = true;
  private boolean updateValuesOnChange;

  /**
   * Not called in code; kept so the class can be constructed reflectively without arguments.
   */
  @SuppressWarnings("unused")
  private Field() {
  }

  /**
   * Base for all fields. Use this parameters to define a field.<br>
   *
   * @param type which kind of field is this
   * @param key id to recognize this param later.
   * @param label name of the param which will be displayed to the human user
   */
  protected Field(FieldType type, String key, String label) {
    // The enum constant's name becomes the type, e.g. FieldType.DATE gives "DATE".
    this(type.name(), key, label, true );
  }

  /**
   * Base for all fields. Use this parameters to define a field.<br>
   *
   * @param type which kind of field is this
   * @param key id to recognize this param later.
   * @param label name of the param which will be displayed to the human user
   */
  protected Field(String type, String key, String label) {
    this(type, key, label, true );
  }

  /**
   * Base for all fields. Use this parameters to define a field.<br>
   *
   * @param type which kind of field is this
   * @param key id to recognize this param later.
   * @param label name of the param which will be displayed to the human user
   * @param valueSavable if true, the value can be saved to the db, otherwise the client only will take the input
   *          and send it before the actual action, but it will never reloaded
   */
  protected Field(FieldType type, String key, String label, boolean valueSavable) {
    this(type.name(), key, label, valueSavable );
  }

  /**
   * Base for all fields. Use this parameters to define a field.<br>
   *
   * @param type which kind of field is this
   * @param key id to recognize this param later.
   * @param label name of the param which will be displayed to the human user
   * @param valueSavable if true, the value can be saved to the db, otherwise the client only will take the input
   *          and send it before the actual action, but it will never reloaded
   */
  protected Field(String type, String key, String label, boolean valueSavable) {
    this.type = type;
    this.key = key;
    this.label = label;
    // Goes through the setter, so a subclass overriding setValueSavable also sees the initial
    // value.
    setValueSavable( valueSavable );
  }

  /**
   * @return the conditions for the visibility/disability depending on other fields
   */
  public List<FieldCondition> getConditions() {
    return conditions;
  }

  /**
   * Sets conditions for the visibility/disability depending on other fields
   *
   * @param conditions the condition objects
   */
  public void setConditions(List<FieldCondition> conditions) {
    this.conditions = conditions;
  }

  /**
   * @return one of the field types as String.
   */
  public String getType() {
    return type;
  }

  /**
   * Sets the field type
   *
   * @param type one of the field types
   */
  public void setType(FieldType type) {
    this.type = type.name();
  }

  /**
   * Sets the field type
   *
   * @param type one of the field types
   */
  public void setType(String type) {
    this.type = type;
  }

  /**
   * @return the key, id to recognize this param later.
   */
  public String getKey() {
    return key;
  }

  /**
   * @param key sets the key, id to recognize this param later.
   */
  public void setKey(String key) {
    this.key = key;
  }

  /**
   * @return label human readable name of the param
   */
  public String getLabel() {
    return label;
  }

  /**
   * @param label human readable name of the param
   */
  public void setLabel( String label ) {
    this.label = label;
  }

  /**
   * @return placeholder for this field
   */
  public String getPlaceholder() {
    return placeholder;
  }

  /**
   * Placeholder is set on field objects, to tell the user according the field, he has to enter something in hier.
   *
   * @param placeholder the text which is set as hint in the input field.
   */
  public void setPlaceholder( String placeholder ) {
    this.placeholder = placeholder;
  }

  /**
   * @return the value of this field
   */
  public String getValue() {
    return value;
  }

  /**
   * @param value of this field
   */
  public void setValue(String value) {
    this.value = value;
  }

  /**
   *
   * @return if true this field is conditional save to the db
   */
  protected boolean isValueSavable() {
    return valueSavable;
  }

  /**
   *
   * @param valueSavable if true, the value can be saved to the db, otherwise the client only will take the input
   *          and send it before the actual action, but it will never reloaded
   */
  protected void setValueSavable( boolean valueSavable ) {
    this.valueSavable = valueSavable;
  }

  /**
   * @return if true, when this field triggers a value changed event all other field values will updated
   * in client side. This is useful when hidden fields change their value.
   * Default false: no update of other fields on change
   */
  public boolean isUpdateValuesOnChange() {
    return updateValuesOnChange;
  }

  /**
   * Set if during a value change on this field, all other values should be send to update values of
   * hidden fields.
   *
   * @param updateValuesOnChange true, triggers this a value update for other fields
   */
  public void setUpdateValuesOnChange( boolean updateValuesOnChange ) {
    this.updateValuesOnChange = updateValuesOnChange;
  }

  /**
   * Patch a string in this field. This is called from the execution when opening a series. Take the
   * <code>seriesProperties</code> and replace placeholders in this format: <code>{NAME}</code>
   *
   * @param value to modify
   * @param seriesProperties the properties of the series, which have to be set here.
   * @return the modified value
   */
  public String patchSeriesPlaceholderInValue(final @Nullable String value, @Nonnull Map<String, String> seriesProperties) {
    // The base leaves values unchanged; only subclasses that override this get series placeholders
    // replaced.
    return value;
  }

  /**
   * Patches a string in this field. This is called from the execution when resolved the result dependencies <code>results</code>.
   * Use the Placeholder Resolver to do the work
   *
   * @param value to modify
   * @param results these results will be used to patch in values
   * @return the modified value
   */
  public String patchResultPlaceholderInValue(final @Nullable String value, @Nonnull List<JobResultContainer> results) {
    // Likewise for result placeholders: values stay unchanged unless a subclass overrides this.
    return value;
  }

  /**
   * Replace all placeholders in this string with the placeholder-value
   *
   * @param value the string to patch in the placeholders
   * @param properties the list of placeholders
   * @return the patched string
   */
  protected final String replaceSeriesPlaceholders(String value, Map<String, String> properties) {
    // Null and empty strings come back as they are.
    if(StringFunctions.isEmpty( value )){
      return value;
    }
    // Replaces literal "{KEY}" text, no regex, in map iteration order. Example:
    // "report_{NAME}.pdf" with NAME=sales gives "report_sales.pdf"; unknown placeholders stay.
    for (Map.Entry<String, String> entry : properties.entrySet()) {
      String v = entry.getValue();
      // A null property value removes its placeholder instead of inserting "null".
      if(v == null){
        v = "";
      }
      // Inserted text is scanned again by later entries, so a value that itself contains "{KEY}"
      // may be replaced depending on order.
      value = value.replace( "{"+entry.getKey()+"}", v );
    }
    return value;
  }
}
