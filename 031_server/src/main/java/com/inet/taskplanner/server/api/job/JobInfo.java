package com.inet.taskplanner.server.api.job;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.taskplanner.server.api.common.AbstractInfo;
import com.inet.taskplanner.server.api.field.Field;

import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is the basic task planner job info which contains and defines the job.
 *
 */
@JsonData
@PublicApi
public final class JobInfo extends AbstractInfo
{

  /**
   * This stays null for constructors that take no conditionInfo.
   */
  private ConditionInfo condition;

  /**
   * This stays null for constructors that take no placeholderKeys, and getPlaceholderKeys then
   * returns null.
   */
  private List<String> placeholderKeys;

  /**
   * Create a new JobInfo with a condition and placeholder keys.
   * 
   * @param identifier the technical identifier to identify the job
   * @param displayName to show in the user interface
   * @param description what the job do
   * @param icon the URL of the icon
   * @param help the help key
   * @param conditionInfo nullable condition
   * @param fields that the user can set.
   * @param placeholderKeys list of the available placeholder keys
   */
  public JobInfo( @Nonnull String identifier,
                  @Nonnull String displayName,
                  @Nonnull String description,
                  URL icon,
                  String help,
                  ConditionInfo conditionInfo,
                  List<Field> fields,
                  List<String> placeholderKeys )
  {
    // The fields list goes to the superclass. The condition and the keys are stored by reference,
    // without copying.
    super( identifier, displayName, description, icon, help, fields );
    this.condition = conditionInfo;
    this.placeholderKeys = placeholderKeys;
  }

  /**
   * Create a new JobInfo.
   * 
   * @param identifier the technical identifier to identify the job
   * @param displayName to show in the user interface
   * @param description what the job do
   * @param icon the URL of the icon
   * @param help the help key
   * @param conditionInfo nullable condition
   * @param fields that the user can set.
   */
  public JobInfo( @Nonnull String identifier,
                  @Nonnull String displayName,
                  @Nonnull String description,
                  URL icon,
                  String help,
                  ConditionInfo conditionInfo,
                  @Nonnull List<Field> fields )
  {
    super( identifier, displayName, description, icon, help, fields );
    this.condition = conditionInfo;
  }

  /**
   * Create a new JobInfo.
   *
   * @param identifier the technical identifier to identify the job
   * @param displayName to show in the user interface
   * @param description what the job do
   * @param icon the URL of the icon
   * @param help the help key
   * @param fields that the user can set.
   * @param placeholderKeys list of the available placeholder keys
   */
  public JobInfo( String identifier,
                  String displayName,
                  String description,
                  URL icon,
                  String help,
                  List<Field> fields,
                  List<String> placeholderKeys )
  {
    // This delegates to the six-argument constructor, so the condition stays null and only the
    // keys are added.
    this( identifier, displayName, description, icon, help, fields );
    this.placeholderKeys = placeholderKeys;
  }

  /**
   * Create a new JobInfo.
   * 
   * @param identifier the technical identifier to identify the job
   * @param displayName to show in the user interface
   * @param description what the job do
   * @param icon the URL of the icon
   * @param help the help key
   * @param fields that the user can set.
   */
  public JobInfo( String identifier,
                  String displayName,
                  String description,
                  URL icon,
                  String help,
                  List<Field> fields )
  {
    super( identifier, displayName, description, icon, help, fields );
  }

  /**
   * Creates a new JobInfo that contains no Fields.
   * 
   * @param identifier the technical identifier to identify the job
   * @param displayName to show in the user interface
   * @param description what the job do
   * @param icon the URL of the icon
   * @param help the help key
   */
  public JobInfo( String identifier, String displayName, String description, URL icon, String help )
  {
    // No fields are passed here, so the field list is whatever the shorter superclass constructor
    // sets.
    super( identifier, displayName, description, icon, help );
  }

  /**
   * Get the condition info for the job.
   * 
   * @return the condition info, can be null
   */
  @Nullable
  public ConditionInfo getConditionInfo()
  {
    return condition;
  }

  /**
   * Get the available placeholder keys.
   * 
   * @return list of the placeholder keys, can be null
   */
  public List<String> getPlaceholderKeys()
  {
    return placeholderKeys;
  }

}
