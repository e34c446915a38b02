package com.inet.taskplanner.server.api.field;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.lib.util.StringFunctions;
import com.inet.taskplanner.server.api.action.PlaceholderResolver;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import java.util.List;
import java.util.Map;

/**
 * Special TextArea Field, that is to be used on html data only.
 * Special Placeholder escaping can be influenced by using this field.
 */
@JsonData
@PublicApi
public class HtmlTextAreaField extends Field
{
  /**
   * HTML text area input for task.
   *
   * @param key the unique task-field key
   * @param label the display name
   */
  public HtmlTextAreaField( String key, String label )
  {
    super( FieldType.TEXTAREA_HTML, key, label);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String patchSeriesPlaceholderInValue( String replace, Map<String, String> props )
  {
    return replaceSeriesPlaceholdersInHtml( replace, props );
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String patchResultPlaceholderInValue(String replace, List<JobResultContainer> resultList)
  {
    if( replace == null )
    {
      return replace;
    }
    // Placeholder names in HTML may contain entities, so each bracketed part is decoded before
    // resolving. For example "[a&amp;b]" becomes "[a&b]". Text outside brackets keeps its
    // encoding.
    String temp = decodeInsideBrackets( replace, '[', ']' );
    return new PlaceholderResolver( temp ).addMetaData( resultList ).resolve();
  }
  
  private static String replaceSeriesPlaceholdersInHtml( String text, Map<String, String> props )
  {
    // Empty text or an empty map returns the input unchanged. props must not be null, because
    // isEmpty() is called on it.
    if( StringFunctions.isEmpty( text ) || props.isEmpty() )
    {
      return text;
    }
    
    StringBuilder sb = new StringBuilder();
    for( int i = 0; i < text.length(); )
    {
      int s = text.indexOf( '{', i );
      if( s < 0 )
      {
        sb.append( text, i, text.length() );
        break;
      }
      sb.append( text, i, s );
      // The search starts after '{', so "{a{b}" gives the key "a{b".
      int e = text.indexOf( '}', s + 1 );
      if( e < 0 )
      {
        // An unmatched '{' and everything after it are copied unchanged.
        sb.append( text, s, text.length() );
        break;
      }
      else
      {
        // The key is HTML-decoded, so "{x&amp;y}" matches the property "x&y".
        String key = StringFunctions.decodeHTML( text.substring( s + 1, e ) );
        if( props.containsKey( key ) )
        {
          String prop = props.get( key );
          if( prop == null )
          {
            // A key mapped to null is replaced by nothing, not by "null".
            prop = "";
          }
          sb.append( prop );
        }
        else
        {
          // Unknown keys are kept with their braces.
          sb.append( text, s, e + 1 );
        }
        i = e + 1;
      }
    }
    return sb.toString();
  }

  // decodes HTML entities inside each bracketed placeholder, the rest of the text stays unchanged
  private static String decodeInsideBrackets( String text, char open, char close )
  {
    if( StringFunctions.isEmpty( text ) )
    {
      return text;
    }
    
    StringBuilder sb = new StringBuilder();
    for( int i = 0; i < text.length(); )
    {
      int s = text.indexOf( open, i );
      if( s < 0 )
      {
        sb.append( text, i, text.length() );
        break;
      }
      sb.append( text, i, s );
      // As above, an unmatched opening bracket and the rest of the text stay unchanged.
      int e = text.indexOf( close, s + 1 );
      if( e < 0 )
      {
        sb.append( text, s, text.length() );
        break;
      }
      else
      {
        String key = StringFunctions.decodeHTML( text.substring( s + 1, e ) );
        sb.append( open ).append( key ).append( close );
        i = e + 1;
      }
    }
    return sb.toString();
  }
}
