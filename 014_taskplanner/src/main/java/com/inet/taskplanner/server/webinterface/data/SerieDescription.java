package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;

import java.util.Map;
import java.util.Set;

/**
 * Serie description for a web ui component.
 */
@JsonData
public class SerieDescription
{

  /**
   * uid holds the instance id and id the serie id; the constructor takes the instance id first.
   */
  private String uid;

  private String id;

  private SummaryDescription summary;

  /**
   * properties and summary stay null until set and are stored by reference, so later changes by
   * the caller show here.
   */
  private Map<String, String> properties;

  /**
   * placeholders has a setter but no getter; this class only writes it.
   */
  private Set<String> placeholders;

  /**
   * Defaults to false until setHasFields(true), which marks the serie as having fields to
   * configure.
   */
  private boolean hasFields;

  @SuppressWarnings("unused")
  private SerieDescription()
  {
    //for GSON
  }

  /**
   * @param instanceID the instance id
   * @param serieID    the id
   */
  public SerieDescription( String instanceID, String serieID )
  {
    this.uid = instanceID;
    this.id = serieID;
  }

  /**
   * Id of the serie
   *
   * @return the id of this serie
   */
  public String getId()
  {
    return id;
  }

  /**
   * Instance id of this serie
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
   * @param summary the summary of this serie
   */
  public void setSummary( SummaryDescription summary )
  {
    this.summary = summary;
  }

  /**
   * Properties of this serie
   *
   * @return the properties of these serie
   */
  public Map<String, String> getProperties()
  {
    return properties;
  }

  /**
   * Sets the properties of this serie
   *
   * @param properties the properties of this serie
   */
  public void setProperties( Map<String, String> properties )
  {
    this.properties = properties;
  }

  /**
   * @param placeholders placeholders of this serie
   */
  public void setPlaceholders( Set<String> placeholders )
  {
    this.placeholders = placeholders;
  }

  /**
   * @return true if the serie has fields to configure
   */
  public boolean isHasFields()
  {
    return hasFields;
  }

  /**
   * Set if fields of this serie are present
   *
   * @param hasFields true if present
   */
  public void setHasFields( boolean hasFields )
  {
    this.hasFields = hasFields;
  }

}
