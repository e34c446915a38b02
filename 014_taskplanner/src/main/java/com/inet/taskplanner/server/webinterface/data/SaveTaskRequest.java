package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;

/**
 * Request to save a task.
 */
@JsonData
public class SaveTaskRequest
{

  /**
   * The private constructor leaves the task null; only deserialization fills it.
   */
  private TaskDescription task;

  @SuppressWarnings("unused")
  private SaveTaskRequest()
  {
    // for gson
  }

  /**
   * The task to be saved
   *
   * @return the task to be saved
   */
  public TaskDescription getTask()
  {
    return task;
  }

}
