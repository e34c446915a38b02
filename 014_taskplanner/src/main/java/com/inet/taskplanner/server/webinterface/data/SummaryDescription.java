package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * Summary of a component (trigger, result, task).
 */
@JsonData
public class SummaryDescription
{

  /**
   * Both lists are stored as passed and have no getters; conditionEntries keeps condition entries
   * apart from the component's own entries.
   */
  private List<SummaryEntryDescription> entries;

  private List<SummaryEntryDescription> conditionEntries;

  @SuppressWarnings("unused")
  private SummaryDescription()
  {
    //for GSON
  }

  /**
   * @param entries SummaryEntries of this component
   * @param conditionEntries {@link List} with {@link SummaryEntryDescription} for conditions
   */
  public SummaryDescription( List<SummaryEntryDescription> entries, List<SummaryEntryDescription> conditionEntries )
  {
    this.entries = entries;
    this.conditionEntries = conditionEntries;
  }
}
