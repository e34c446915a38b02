package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;

import java.util.Map;

/**
 * Request data to update settings of a specific entry
 */
@JsonData
public class UpdateSettingsRequest
{
  /**
   * Identifies this request; a missing value reads as 0, the primitive default.
   */
  private long requestID;

  private String id;

  /**
   * The getter is getTaskid, matching the lowercase field name.
   */
  private String taskid;

  private String type;

  private Map<String, String> properties;

  /**
   * seriesId and seriesProperties apply to the series of a job or result and are null when the
   * body omits them.
   */
  private String seriesId;

  private Map<String, String> seriesProperties;

  @SuppressWarnings("unused")
  private UpdateSettingsRequest()
  {
    //for GSON
  }

  /**
   * gets the component id
   *
   * @return the component id
   */
  public String getId()
  {
    return id;
  }

  /**
   * The task id
   *
   * @return the task id
   */
  public String getTaskid()
  {
    return taskid;
  }

  /**
   * Gets the type of the field
   *
   * @return the type of the field
   */
  public String getType()
  {
    return type;
  }

  /**
   * Gets the properties of the field
   *
   * @return the properties
   */
  public Map<String, String> getProperties()
  {
    return properties;
  }

  /**
   * a long value to identify the request
   *
   * @return the requestID
   */
  public long getRequestID()
  {
    return requestID;
  }

  /**
   * Series id of a job/result
   *
   * @return series id
   */
  public String getSeriesId()
  {
    return seriesId;
  }

  /**
   * Series properties of a job/result
   *
   * @return series properties
   */
  public Map<String, String> getSeriesProperties()
  {
    return seriesProperties;
  }


}
