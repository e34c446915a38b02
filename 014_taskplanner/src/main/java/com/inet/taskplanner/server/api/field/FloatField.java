package com.inet.taskplanner.server.api.field;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.config.structure.model.UnitConfigProperty;
import com.inet.taskplanner.server.api.action.PlaceholderResolver;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import java.util.List;
import java.util.Map;

/**
 * A floating point field can have a unit, e.g. Mhz
 */
@PublicApi
@JsonData
public class FloatField extends Field {

  private List<UnitConfigProperty.Unit> units;


  /**
   * A Field, for entering a floating point value. No unit
   *
   * @param key see {@link Field}
   * @param label see {@link Field}
   */
  public FloatField( String key, String label ) {
    // Without units the type is FLOAT_NUMBER and units stays null.
    super( FieldType.FLOAT_NUMBER, key, label );
  }

  /**
   * A field, for entering a floating point value, with one of the given units
   *
   * @param key see {@link Field}
   * @param label see {@link Field}
   * @param units a lis of possible Units. See {@link UnitConfigProperty}
   */
  public FloatField( String key, String label, List<UnitConfigProperty.Unit> units ) {
    // Passing units switches the type to UNIT_FLOAT_NUMBER; the list is stored as given.
    super( FieldType.UNIT_FLOAT_NUMBER, key, label );
    this.units = units;
  }

  /**
   * Verifies if value can be converted to a floating point value
   *
   * @param value value to check
   * @return true if a valid float value or placeholder
   */
  public static boolean isValidValue( String value ){
    try {
      // Bracketed text such as "[price]" counts as a placeholder; "[]" does not. A null value
      // throws here and yields false.
      if( value.matches( "^\\[[^\\]]+?\\]$" ) ){ // is placeholder
        return true;
      }
      // Float.valueOf accepts "2.5", "1e3", "NaN" and "Infinity" and trims surrounding whitespace.
      Float number = Float.valueOf( value );
      if( number != null ){
        return true;
      }
    } catch( NullPointerException | NumberFormatException e ){
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String patchResultPlaceholderInValue( String value, List<JobResultContainer> results ) {
    // Null stays null; anything else has result placeholders resolved by PlaceholderResolver.
    if( value == null ){
      return value;
    }
    return new PlaceholderResolver( value ).addMetaData( results ).resolve();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String patchSeriesPlaceholderInValue(String value, Map<String, String> seriesProperties) {
    return replaceSeriesPlaceholders(value, seriesProperties);
  }
}
