package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;
import com.inet.taskplanner.server.api.DataEntry;

import java.util.List;

/**
 * The response of field select data
 */
@JsonData
public class SelectInputResponseData
{

  private List<DataEntry> entries;

  /**
   * totalCount counts all matches, so it can exceed entries.size() when only a chunk is returned.
   */
  private int totalCount;

  /**
   * Set the entries and the total count.
   *
   * @param resources  the resources to be returned
   * @param totalCount the total count of matching resources
   */
  public void setEntries( List<DataEntry> resources, int totalCount )
  {
    this.entries = resources;
    this.totalCount = totalCount;
  }

}
