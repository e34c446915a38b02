package com.inet.taskplanner.server.api.field;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

/**
 * Link, that lets you more easily add additional information about the task to the task-process.
 */
@JsonData
@PublicApi
public class LinkField extends Field
{
  /**
   * target holds the URL. The field value holds only the displayed link text.
   */
  private String target;
  
  /**
   * @param key the unique task-field key
   * @param label the display name
   * @param targetURL the link
   * @param linkText the displayed link text
   */
  public LinkField( String key, String label, String targetURL, String linkText )
  {
    super( FieldType.LINK, key, label, false );
    this.target = targetURL;
    setValue( linkText );
  }
  
}
