package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;

/**
 * Response of a {@link SaveTaskRequest}.
 */
@JsonData
public class SaveTaskResponse
{

  /**
   * Set once by the public constructor; there is no setter, so the id stays as created.
   */
  private String id;

  @SuppressWarnings("unused")
  private SaveTaskResponse()
  {
    // for gson
  }

  /**
   * Create new response
   *
   * @param id the id of the saved task
   */
  public SaveTaskResponse( String id )
  {
    this.id = id;
  }

  /**
   * The ID of the saved task.
   *
   * @return the ID of the saved task.
   */
  public String getId()
  {
    return id;
  }

}
