package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;
import com.inet.taskplanner.server.api.action.ExecutionQualification;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Model of a result action in a task.
 */
@JsonData
public class ResultActionDescription
{
  /**
   * uid holds the instance id and id the result action id; the constructor takes the instance id
   * first, so swapped arguments are not detected.
   */
  private String uid;

  private String id;

  private SummaryDescription summary;

  /**
   * properties, summary and placeholders start null and are stored as passed, without copying.
   */
  private Map<String, String> properties;

  /**
   * Typed as ArrayList, so setResultFlavors accepts only that class; a plain List must be copied
   * into one first.
   */
  private ArrayList<String> resultFlavors;

  private Set<String> placeholders;

  /**
   * Null until setExecutionQualification is called; nothing in this class supplies a default.
   */
  private ExecutionQualification executionQualification;

  /**
   * Stays false, meaning no settings exist, until setHasFields(true) is called.
   */
  private boolean hasFields;

  @SuppressWarnings("unused")
  private ResultActionDescription()
  {
    //for GSON
  }

  /**
   * @param instanceID     the instance id
   * @param resultActionID the id
   */
  public ResultActionDescription( String instanceID, String resultActionID )
  {
    this.uid = instanceID;
    this.id = resultActionID;
  }

  /**
   * Id of the result action
   *
   * @return the id of this result action
   */
  public String getId()
  {
    return id;
  }

  /**
   * Instance id of this result action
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
   * @param summary the summary of this result action
   */
  public void setSummary( SummaryDescription summary )
  {
    this.summary = summary;
  }

  /**
   * Properties of this result action
   *
   * @return the properties of this result action
   */
  public Map<String, String> getProperties()
  {
    return properties;
  }

  /**
   * Sets the properties of this result action
   *
   * @param properties the properties of this result action
   */
  public void setProperties( Map<String, String> properties )
  {
    this.properties = properties;
  }

  /**
   * {@link ResultFlavor} of this result action
   *
   * @return the {@link ResultFlavor}
   */
  public ArrayList<String> getResultFlavors()
  {
    return resultFlavors;
  }

  /**
   * {@link ResultFlavor} of this result action
   *
   * @param resultFlavors the {@link ResultFlavor}s
   */
  public void setResultFlavors( ArrayList<String> resultFlavors )
  {
    this.resultFlavors = resultFlavors;
  }

  /**
   * Getter for the execution qualification.
   *
   * @return execution qualification.
   * @see #setExecutionQualification(ExecutionQualification)
   */
  public ExecutionQualification getExecutionQualification()
  {
    return executionQualification;
  }

  /**
   * Setter for a {@link ExecutionQualification} to specify different results for this result action.
   *
   * @param executionQualification the execution qualification
   */
  public void setExecutionQualification( ExecutionQualification executionQualification )
  {
    this.executionQualification = executionQualification;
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
   * A {@link Set} that contains all placeholders for this {@link ResultActionDescription}.
   *
   * @param placeholders available placeholders
   */
  public void setPlaceholders( Set<String> placeholders )
  {
    this.placeholders = placeholders;
  }

  /**
   * @return list of all placeholders
   */
  public Set<String> getPlaceholders()
  {
    return placeholders;
  }
}
