package com.inet.taskplanner.server.api.field;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.logging.LogManager;
import com.inet.taskplanner.server.api.action.PlaceholderResolver;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A Field which can take a currency value.
 *
 */
@PublicApi
@JsonData
public class CurrencyField extends Field {

  /**
   * Computed per instance from the default locale at construction time, so a later locale change
   * only affects new fields.
   */
  private String symbol = getCurrency().getSymbol();

  /**
   * A Field which can take a currency value.
   *
   * @param key see {@link Field}
   * @param label see {@link Field}
   */
  public CurrencyField(String key, String label) {
    super(FieldType.CURRENCY, key, label);
  }

  /**
   * Verifies if value can be converted to a number
   *
   * @param value value to check
   * @return true if a valid currency value or placeholder
   */
  public static boolean isValidValue( String value ){
    try {
      // A placeholder is any text in square brackets, at least one character: "[total]" passes,
      // "[]" does not. A null value throws here and yields false.
      if( value.matches( "^\\[[^\\]]+?\\]$" ) ){ // is placeholder
        return true;
      }
      // Float.valueOf trims whitespace and accepts forms like "1e3", "NaN" and "Infinity".
      Float currency = Float.valueOf( value );
      if( currency != null ){
        return true;
      }
    } catch( NullPointerException | NumberFormatException e ){
    }
    return false;
  }

  /**
   * Get current currency based on server locale
   * @return the currency based on server locale
   */
  private static @Nonnull Currency getCurrency(){
    Locale locale = Locale.getDefault();
    Currency result = null;
    try {
      result = Currency.getInstance( locale );
    } catch (IllegalArgumentException e){
      LogManager.getApplicationLogger().debug( "Cannot load correct currency for locale " + locale.toString() );
    }
    // Currency.getInstance returns null for a country without a currency and throws for a locale
    // without a supported country; both fall back to US dollars.
    if( result == null ) {
      result = Currency.getInstance( Locale.US );
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String patchResultPlaceholderInValue( String value, List<JobResultContainer> results ) {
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
