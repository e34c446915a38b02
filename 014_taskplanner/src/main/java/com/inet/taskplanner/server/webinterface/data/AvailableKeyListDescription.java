package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Description of all available trigger, result actions, etc. components in the taskplanner.
 */
@JsonData
public class AvailableKeyListDescription
{

  /**
   * All four lists are kept by reference; the private constructor leaves them null.
   */
  private List<String> triggers;

  private List<String> resultHandlers;

  private List<String> jobs;

  private List<String> series;

  @SuppressWarnings("unused")
  private AvailableKeyListDescription()
  {
    //for GSON
  }

  /**
   * @param triggers      a list of all available triggers
   * @param resultActions a list of all available result actions
   * @param jobs          a list of all available jobs
   * @param series        a list of all available series
   */
  public AvailableKeyListDescription( List<String> triggers, List<String> resultActions, List<String> jobs,
                                      List<String> series )
  {
    this.triggers = triggers;
    // The resultActions argument is stored as resultHandlers; the field name, not the parameter
    // name, is what this object holds.
    this.resultHandlers = resultActions;
    this.jobs = jobs;
    this.series = series;
  }

}
