package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;

/**
 * Request to activate/deactivate a task with a given ID.
 */
@JsonData
public class ActivateTaskRequest
{
  /**
   * Neither field has a setter or public constructor; both are filled only when the request body
   * is read.
   */
  private String id;

  /**
   * A missing value leaves false, the primitive default.
   */
  private boolean active;

  @SuppressWarnings("unused")
  private ActivateTaskRequest()
  {
    // for gson
  }

  /**
   * The task ID
   *
   * @return the task ID
   */
  public String getId()
  {
    return id;
  }

  /**
   * The new active state
   *
   * @return the new active state
   */
  public boolean isActive()
  {
    return active;
  }

}
