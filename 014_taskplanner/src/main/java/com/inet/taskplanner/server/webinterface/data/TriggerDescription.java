package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Trigger description for a web ui component.
 */
@JsonData
public class TriggerDescription
{

  /**
   * uid holds the instance id and id the trigger id; the constructor takes the instance id first.
   */
  private String uid;

  private String id;

  private SummaryDescription summary;

  /**
   * Starts as an empty map in both constructors, so getProperties returns non-null unless the map
   * is replaced, for example by setProperties(null).
   */
  private Map<String, String> properties = new HashMap<>();

  private boolean hasFields;

  /**
   * Written by setPlaceholders but never read back in this class.
   */
  private Set<String> placeholders;

  @SuppressWarnings("unused")
  private TriggerDescription()
  {
    //for GSON
  }

  /**
   * @param instanceID the instance id
   * @param triggerID  the id
   */
  public TriggerDescription( String instanceID, String triggerID )
  {
    this.uid = instanceID;
    this.id = triggerID;
  }

  /**
   * Id of the trigger
   *
   * @return the id of this trigger
   */
  public String getId()
  {
    return id;
  }

  /**
   * Instance id of this trigger
   *
   * @return the instance id
   */
  public String getUid()
  {
    return uid;
  }

  /**
   * Sets the summary
   *
   * @param summary the summary of this trigger
   */
  public void setSummary( SummaryDescription summary )
  {
    this.summary = summary;
  }

  /**
   * Properties of this trigger
   *
   * @return the properties of this trigger
   */
  public Map<String, String> getProperties()
  {
    return properties;
  }

  /**
   * Sets the properties of this trigger
   *
   * @param properties the properties of this trigger
   */
  public void setProperties( Map<String, String> properties )
  {
    this.properties = properties;
  }

  /**
   * @return true if the component contains fields for configuration, false otherwise
   */
  public boolean isHasFields()
  {
    return hasFields;
  }

  /**
   * Set if not present fields, so no settings exist
   *
   * @param hasFields false if no fields exist
   */
  public void setHasFields( boolean hasFields )
  {
    this.hasFields = hasFields;
  }

  /**
   * A {@link Set} that contains all placeholders for this {@link TriggerDescription}.
   *
   * @param placeholders available placeholders
   */
  public void setPlaceholders( Set<String> placeholders )
  {
    this.placeholders = placeholders;
  }

}
