package com.inet.taskplanner.server.api.field;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.taskplanner.server.api.action.PlaceholderResolver;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import java.util.List;
import java.util.Map;

/**
 * Class representing a html area field in the user-interface.
 */
@PublicApi
@JsonData
public class HtmlTextAreaField extends Field
{

  /**
   * Creates a new instance
   * 
   * @param key the key of the field
   * @param label the label of the field
   */
  public HtmlTextAreaField( String key, String label )
  {
    // This field uses TEXTAREA_HTML, so its value goes through the same placeholder handling as
    // plain fields but is typed as HTML.
    super( FieldType.TEXTAREA_HTML, key, label );
  }

  @Override
  public String patchSeriesPlaceholderInValue( String value, Map<String, String> placeholders )
  {
    return replaceSeriesPlaceholders( value, placeholders );
  }

  @Override
  public String patchResultPlaceholderInValue( String value, List<JobResultContainer> resultSets )
  {
    // A null value is returned as is; only non-null text is given to the placeholder resolver.
    if( value == null )
    {
      return value;
    }
    return new PlaceholderResolver( value ).addMetaData( resultSets ).resolve();
  }

}
