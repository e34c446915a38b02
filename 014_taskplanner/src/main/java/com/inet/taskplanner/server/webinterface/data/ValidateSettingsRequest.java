package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;

import java.util.Map;

/**
 * Request data to validate settings of a specific entry
 */
@JsonData
public class ValidateSettingsRequest
{

  /**
   * Every field is filled only by deserialization; the class has no setters.
   */
  private String id;

  private String taskid;

  private String type;

  private Map<String, String> properties;

  /**
   * conditionProperties and serie are optional and null when the body omits them.
   */
  private Map<String, String> conditionProperties;

  /**
   * serie is a full SerieDescription, so its uid, id and properties arrive nested in this request.
   */
  private SerieDescription serie;

  @SuppressWarnings("unused")
  private ValidateSettingsRequest()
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
   * @return the properties of the field
   */
  public Map<String, String> getProperties()
  {
    return properties;
  }

  /**
   * Optional properties of condition fields
   *
   * @return the condition properties of the field
   */
  public Map<String, String> getConditionProperties()
  {
    return conditionProperties;
  }

  /**
   * Optional serie
   *
   * @return the serie
   */
  public SerieDescription getSerie()
  {
    return serie;
  }

}
