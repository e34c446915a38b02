package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;

/**
 * Request to delete a task with a given ID.
 */
@JsonData
public class DeleteTaskRequest
{

  /**
   * Filled only from the request body; there is no setter or public constructor.
   */
  private String id;

  @SuppressWarnings("unused")
  private DeleteTaskRequest()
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
