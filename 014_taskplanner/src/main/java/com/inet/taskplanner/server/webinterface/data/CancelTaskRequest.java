package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;

/**
 * A request to cancel a task.
 */
@JsonData
public class CancelTaskRequest
{

  /**
   * id names the task and executionId the single run to cancel; both come only from the request
   * body.
   */
  private String id;
  private String executionId;

  @SuppressWarnings("unused")
  private CancelTaskRequest()
  {
    // for gson
  }

  /**
   * The id of the task to cancel
   *
   * @return the id of the task to cancel
   */
  public String getId()
  {
    return id;
  }

  /**
   * The id of the run to be cancelled.
   *
   * @return the id of the run to be cancelled
   */
  public String getExecutionId()
  {
    return executionId;
  }

}
