package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;

/**
 * Response to a {@link TaskDetailsRequest}.
 */
@JsonData
public class TaskDetailsResponse
{

  /**
   * Holds the task as given, with all its details; the class has no getter.
   */
  private TaskDescription task;

  @SuppressWarnings("unused")
  private TaskDetailsResponse()
  {
    // for gson
  }

  /**
   * Create new response with the task
   *
   * @param task the task with all details
   */
  public TaskDetailsResponse( TaskDescription task )
  {
    this.task = task;
  }
}
