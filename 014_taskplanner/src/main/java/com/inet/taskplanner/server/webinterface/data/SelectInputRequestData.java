package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;

/**
 * Data for field selection request.
 */
@JsonData
public class SelectInputRequestData
{

  /**
   * No constructor is declared; all values come from the body, and the two ints read as 0 when
   * absent.
   */
  private String inputFieldId;

  private int chunkSize;

  private int currentSize;

  /**
   * filter and customvalue are null when the body does not send them.
   */
  private String filter;

  private String customvalue;

  /**
   * The id of the input field.
   *
   * @return the id
   */
  public String getInputFieldId()
  {
    return inputFieldId;
  }

  /**
   * How many select data should be returned.
   *
   * @return the chunk size
   */
  public int getChunkSize()
  {
    return chunkSize;
  }

  /**
   * How many selectData is currently in the UI.
   *
   * @return the current size
   */
  public int getCurrentSize()
  {
    return currentSize;
  }

  /**
   * The filter to apply.
   *
   * @return the filter
   */
  public String getFilter()
  {
    return filter;
  }

  /**
   * The custom value
   *
   * @return the customvalue
   */
  public String getCustomvalue()
  {
    return customvalue;
  }


}
