package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.util.List;
import java.util.Set;

/**
 * Description of an available result action with its result flavors and placeholders.
 */
@JsonData
public class AvailableResultActionDescription extends AvailableSettingsDescription
{
  /**
   * Both fields stay null until their setters run, and nothing in this class reads them back.
   */
  private List<ResultFlavor> resultFlavors;

  private Set<String> placeholders;

  /**
   * @param id          the id
   * @param name        the name
   * @param description the description
   * @param helpKey     the help key
   */
  public AvailableResultActionDescription( String id, String name, String description, String helpKey )
  {
    // Flavors and placeholders are not part of construction and must be set afterwards.
    super( id, name, description, helpKey );
  }

  /**
   * The list of supported result flavors
   *
   * @param resultFlavors supported result flavors
   */
  public void setResultFlavors( List<ResultFlavor> resultFlavors )
  {
    this.resultFlavors = resultFlavors;
  }

  /**
   * A {@link Set} that contains all placeholders for this {@link AvailableResultActionDescription}.
   * @param placeholders available placeholders
   */
  public void setPlaceholders( Set<String> placeholders )
  {
    this.placeholders = placeholders;
  }
}
