package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Description of a job.
 */
@JsonData
public class JobDescription
{

  /**
   * uid holds the instance id and id the job id; the constructor takes the instance id first, so
   * swapped arguments are not detected.
   */
  private String uid;

  private String id;

  private SummaryDescription summary;

  private List<String> resultFlavors;

  /**
   * properties holds the job's own settings and conditionproperties those of its conditions; both
   * stay null until set.
   */
  private Map<String, String> properties;

  private Map<String, String> conditionproperties;

  /**
   * summary, resultFlavors and placeholders are null until their setters run; every collection is
   * stored by reference, not copied.
   */
  private Set<String> placeholders;

  /**
   * Defaults to false, meaning no configurable fields, until setHasFields(true) is called.
   */
  private boolean hasFields;
  
  @SuppressWarnings("unused")
  private JobDescription()
  {
    //for GSON
  }

  /**
   * @param instanceID the instance id
   * @param jodID the jobs id
   */
  public JobDescription( String instanceID, String jodID )
  {
    this.uid = instanceID;
    this.id = jodID;
  }

  /**
   * Id of the job
   *
   * @return the id of this job
   */
  public String getId()
  {
    return id;
  }

  /**
   * Instance id of this job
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
   * @param summary the summary of this job
   */
  public void setSummary( SummaryDescription summary )
  {
    this.summary = summary;
  }

  /**
   * Properties of this job
   *
   * @return the properties of this job
   */
  public Map<String, String> getProperties()
  {
    return properties;
  }


  /**
   * Sets the properties of this job
   *
   * @param properties the properties of this job
   */
  public void setProperties( Map<String, String> properties )
  {
    this.properties = properties;
  }
  
  /**
   * Properties of this conditions
   *
   * @return the properties of these condition
   */
  public Map<String, String> getConditionproperties()
  {
    return conditionproperties;
  }
  
  /**
   * Sets the properties of this conditions
   *
   * @param properties the properties of this conditions
   */
  public void setConditionproperties( Map<String, String> properties )
  {
    this.conditionproperties = properties;
  }

  /**
   * {@link ResultFlavor} of this job
   *
   * @return the {@link ResultFlavor}
   */
  public List<String> getResultFlavors()
  {
    return resultFlavors;
  }

  /**
   * {@link ResultFlavor} of this job
   *
   * @param resultFlavors the {@link ResultFlavor}s
   */
  public void setResultFlavors( List<String> resultFlavors )
  {
    this.resultFlavors = resultFlavors;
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
   * A {@link Set} that contains all placeholders for this {@link JobDescription}.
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
