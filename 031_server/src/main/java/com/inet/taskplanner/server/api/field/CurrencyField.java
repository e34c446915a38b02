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
 * Class representing a currency field in the user-interface. Contains information about the needed currency symbol.
 */
@PublicApi
@JsonData
public class CurrencyField extends Field
{

  /**
   * The symbol is read once, from the default locale at construction time. A later change of the
   * default locale does not update an existing field.
   */
  private String symbol;

  /**
   *
   * Create a new instance of a currency field. Sets the symbol of the default currency for the current locale.
   * 
   * @param key the key of the field
   * 
   * @param label the label of the field
   *
   */
  public CurrencyField( String key, String label )
  {
    super( FieldType.CURRENCY, key, label );
    symbol = getCurrency().getSymbol();
  }

  /**
   * Check the form for the given price field. A currency field must contain only a value representing a number(e.g. a
   * string representation of a double or int value) or a placeholder i.e. a value in rectangle brackets
   * 
   * @param value price field as string
   * @return true if the form of the input value fits one of the described options - false otherwise
   */
  public static boolean isValidValue( String value )
  { //rectangle brackets escaped "\\[" and "\\]" -- "[" and "]" characters as string
    //^\[ : check for the start "[" -- ^ for the start of the string
    //[ : rectangle bracket at the start of a string
    //[^\]] : various characters except "]" in the string
    //+ : one or more characters
    //? : lazy quantifier - matches as few characters as possible
    //\] : rectangle bracket at the end of a string
    //$ : end of the string
    try
    {
      // A placeholder is one or more characters inside square brackets, with no closing bracket
      // among them. For example, "[price]" matches, while "[]" and "[a]b]" do not.
      if( value.matches( "^\\[[^\\]]+?\\]$" ) )
      { //value can be matched with the regex
        return true;
      }
      //it is no placeholder -> check for the form of the (float) value
      Float valueNumber = Float.valueOf( value );
      // Float.valueOf either returns a value or throws, so every parseable number ends up here as
      // true. That includes "1e3", "NaN" and input with surrounding whitespace. A null value
      // throws from matches and is caught below as false.
      return valueNumber != null;
    }
    catch( NullPointerException | NumberFormatException e )
    {
      //either no valid value or null -> no valid value
      return false;
    }
  }

  /**
   * Try to get the currency of the default locale.
   * 
   * @return currency for the default locale. If no correct currency could be found, the currency for the
   *         {@link Locale#US} will be returned.
   */
  @Nonnull
  private static Currency getCurrency()
  {
    Locale locale = Locale.getDefault();
    Currency currency = null;
    try
    {
      // This throws when the locale's country is not a supported ISO 3166 code, and returns null
      // for a region without a currency. Both cases fall back to US below.
      currency = Currency.getInstance( locale );
    }
    catch( IllegalArgumentException e )
    {
      //cannot get the currency for the default locale. The currency for Locale.US will be returned
      LogManager.getApplicationLogger()
                .debug( "Cannot load correct currency for locale " + locale.toString() );
    }
    if( currency == null )
    {
      return Currency.getInstance( Locale.US );
    }
    return currency;
  }

  @Override
  public String patchResultPlaceholderInValue( String value, List<JobResultContainer> resultSets )
  {
    // A null value is passed through unchanged instead of being handed to the resolver.
    if( value == null )
    {
      return value;
    }
    return new PlaceholderResolver( value ).addMetaData( resultSets ).resolve();
  }

  @Override
  public String patchSeriesPlaceholderInValue( String value, Map<String, String> placeholders )
  {
    return replaceSeriesPlaceholders( value, placeholders );
  }
}
