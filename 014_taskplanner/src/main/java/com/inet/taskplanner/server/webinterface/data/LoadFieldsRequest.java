package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;

/**
 * Request data to load settings of a specific entry
 */
@JsonData
public class LoadFieldsRequest
{

  /**
   * Specific the type of the component we want to load
   */
  public enum Kind
  {
    /**
     * load a trigger field set
     */
    trigger,
    /**
     * load a job field set
     */
    job,
    /**
     * load a result field set
     */
    result,
    /**
     * load a serie field set
     */
    serie,
    /**
     * load a condition field set
     */
    condition;
  }

  /**
   * All three come from the request body; type tells which component kind id refers to, and taskId
   * names the task.
   */
  private String id;
  private Kind type;
  private String taskId;

  /**
   * gets the trigger id
   *
   * @return the trigger id
   */
  public String getId()
  {
    return id;
  }

  /**
   * Gets the type {@link Kind}
   *
   * @return type {@link Kind}
   */
  public Kind getType()
  {
    return type;
  }

  /**
   * The task id
   *
   * @return the task id
   */
  public String getTaskId()
  {
    return taskId;
  }

}
