package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;

/**
 * One entry of the summary of a component: a label and its value.
 */
@JsonData
public class SummaryEntryDescription
{

  private String label;

  private String value;

  @SuppressWarnings("unused")
  private SummaryEntryDescription()
  {
    //for GSON
  }

  /**
   * @param label the label, may be null
   * @param value the value
   */
  public SummaryEntryDescription( String label, String value )
  {
    this.label = label;
    this.value = value;
  }
}
