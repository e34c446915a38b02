package com.inet.taskplanner.server.api.field;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.config.structure.model.SliderConfigProperty;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;

import javax.annotation.Nullable;

/**
 * This element family reproduces a element which can enter and indicate
 * a range of values in the ui and developer view.
 */
@JsonData
@PublicApi
public class RangeField extends Field
{
  /**
   * The bounds and showValue are set only by the constructor and describe the slider. The current
   * value is stored separately as the field value.
   */
  private SliderConfigProperty.SliderBound lowerBound;
  private SliderConfigProperty.SliderBound upperBound;
  private boolean showValue;


  /**
   * @param key the unique key for this field within a task
   * @param label the display label
   * @param lowerBound the start value of the range
   * @param upperBound the end value of the range
   * @param showValue if is true, than the current value is shown
   */
  public RangeField( String key, String label, SliderConfigProperty.SliderBound lowerBound, SliderConfigProperty.SliderBound upperBound, boolean showValue )
  {
    super( FieldType.NUMBER_RANGE, key, label );
    this.lowerBound = lowerBound;
    this.upperBound = upperBound;
    this.showValue = showValue;
  }

  /**
   * The value of a range field.
   */
  @JsonData
  public static class NumberRange
  {
    private Number firstValue;
    private Number secondValue;

    /**
     * There are no setters. Both numbers come only from deserializing the JSON value.
     */
    private NumberRange()
    {
    }

    /**
     * the first value of the slider input
     *
     * @return the first value of the slider input
     */
    public Number getFirstValue()
    {
      return firstValue;
    }

    /**
     * the second value of the slider input
     *
     * @return the second value of the slider input
     */
    public Number getSecondValue()
    {
      return secondValue;
    }
  }

  /**
   * create the NumberRange object from a range field value.
   * 
   * @param value the value of the range field
   * @return the NumberRange object, or null it the value could not be read
   */
  public static @Nullable NumberRange fromRangeFieldValue(String value)
  {
    try
    {
      // The expected value has the form {"firstValue":10,"secondValue":20}, which gives 10 and 20.
      // A NullPointerException or JsonException during parsing results in null, so callers must
      // check for null.
      return (NumberRange) new Json().fromJson( value, NumberRange.class );
    }
    catch( NullPointerException | JsonException e )
    {
      return null;
    }
  }
}
