package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;

/**
 * Description of a task template the user can create a task from.
 */
@JsonData
public class TaskTemplateDescription
{

  private String key;

  private String label;

  private String description;

  @SuppressWarnings("unused")
  private TaskTemplateDescription()
  {
    //for GSON
  }

  /**
   * @param key         the key of the template
   * @param label       the name of the template
   * @param description the description of the template
   */
  public TaskTemplateDescription( String key, String label, String description )
  {
    this.key = key;
    this.label = label;
    this.description = description;
  }

  /**
   * The template name
   *
   * @return the template name
   */
  public String getLabel()
  {
    return label;
  }
}
