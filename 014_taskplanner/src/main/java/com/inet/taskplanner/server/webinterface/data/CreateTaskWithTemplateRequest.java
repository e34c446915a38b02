package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;

/**
 * This models the body of the `createTaskWithTemplate` API.
 */
@JsonData
public class CreateTaskWithTemplateRequest
{
  /**
   * No constructor is declared, so the implicit public one leaves all fields null until the
   * body is read.
   */
  private String name;

  private String description;

  private String templateKey;

  private String group;

  /**
   * Getter for template key.
   *
   * @return the template key of the selected template
   */
  public String getKey()
  {
    // The getter is named getKey but reads the field templateKey.
    return templateKey;
  }

  /**
   * Get the name of the new task.
   *
   * @return the task name.
   */
  public String getName()
  {
    return name;
  }

  /**
   * Get the description of the new task.
   *
   * @return the description of the new task.
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * Get the group of the new task.
   *
   * @return the group of the new task.
   */
  public String getGroup()
  {
    return group;
  }
}
