package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;

/**
 * Request to execute a task.
 */
@JsonData
public class ExecuteTaskRequest
{

  /**
   * Set only by deserialization; the private constructor leaves it null otherwise.
   */
  private String id;

  @SuppressWarnings("unused")
  private ExecuteTaskRequest()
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
