package com.inet.taskplanner.server.api.common;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

import java.util.List;

/**
 * a data transfer object containing summary informations
 */
@PublicApi
@JsonData
public class SummaryInfo {

  private List<SummaryEntry> entries;

  /**
   * Not called in code; kept so the class can be constructed reflectively without entries.
   */
  @SuppressWarnings("unused")
  private SummaryInfo() {
  }

  /**
   * @param entries summary informations
   */
  public SummaryInfo( List<SummaryEntry> entries ) {
    // The list is stored as passed, not copied, and may be null.
    setEntries( entries );
  }

  /**
   * @return summary informations
   */
  public List<SummaryEntry> getEntries() {
    return entries;
  }

  /**
   * @param entries summary informations
   */
  public void setEntries( List<SummaryEntry> entries ) {
    this.entries = entries;
  }
}
