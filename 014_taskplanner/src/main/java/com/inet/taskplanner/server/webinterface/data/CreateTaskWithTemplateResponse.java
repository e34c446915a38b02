package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;

/**
 * This models the response of the `createTaskWithTemplate` API.
 */
@JsonData
public class CreateTaskWithTemplateResponse
{
  /**
   * Holds the task as passed; there is no no-argument constructor and no getter.
   */
  private TaskDescription task;

  /**
   * Constructor for new task in response
   *
   * @param task the new task
   */
  public CreateTaskWithTemplateResponse( TaskDescription task )
  {
    this.task = task;
  }
}
