package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;

import java.util.Map;

/**
 * The response of a settings update
 */
@JsonData
public class UpdateSettingsResponse
{

  private Map<String, String> properties;

  private long requestID;

  @SuppressWarnings("unused")
  private UpdateSettingsResponse()
  {
    //for GSON
  }

  /**
   * A new response
   *
   * @param requestID  the requestID
   * @param properties the updated properties
   */
  public UpdateSettingsResponse( long requestID, Map<String, String> properties )
  {
    // Both values are stored as given; there are no getters, and the map is not copied.
    this.requestID = requestID;
    this.properties = properties;
  }
}
