package com.inet.taskplanner.server.api.field;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.taskplanner.server.api.action.PlaceholderResolver;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import java.util.List;
import java.util.Map;

/**
 * Text Area field for task.
 */
@JsonData
@PublicApi
public class TextAreaField extends Field
{
  /**
   * Text Area input for task.
   *
   * @param key the unique task-field key
   * @param label the display name
   */
  public TextAreaField( String key, String label)
  {
    super( FieldType.TEXTAREA, key, label  );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String patchSeriesPlaceholderInValue( String replace, Map<String, String> props )
  {
    // Plain placeholder replacement. Unlike HtmlTextAreaField, keys are not HTML-decoded.
    return replaceSeriesPlaceholders( replace, props );
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String patchResultPlaceholderInValue(String replace, List<JobResultContainer> resultList)
  {
    if( replace == null )
    {
      // null is returned unchanged, so the resolver is never built for a null value.
      return replace;
    }
    return new PlaceholderResolver( replace ).addMetaData( resultList ).resolve();
  }
}
