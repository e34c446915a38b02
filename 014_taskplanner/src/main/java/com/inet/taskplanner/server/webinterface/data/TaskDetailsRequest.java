package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;

/**
 * Request to get all details of a Task with a given ID.
 */
@JsonData
public class TaskDetailsRequest
{

  /**
   * Only deserialization fills it; the private constructor leaves it null.
   */
  private String id;

  @SuppressWarnings("unused")
  private TaskDetailsRequest()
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

}
