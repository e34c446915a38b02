package com.inet.taskplanner.server.webinterface.data;

import com.inet.annotations.JsonData;

/**
 * Description of an available component (trigger, result action, etc.) in the taskplanner.
 */
@JsonData
public class AvailableSettingsDescription
{

  /**
   * id has no getter; this class offers no way to read it back once set.
   */
  private String id;

  private String name;

  private String description;

  private String helpKey;

  private String keywords;

  /**
   * The English texts are only set when the client's language is not English.
   */
  private String nameEn;

  private String descriptionEn;

  private String keywordsEn;

  /**
   * Used when this class is deserialized; subclasses go through the four-argument constructor
   * instead.
   */
  @SuppressWarnings("unused")
  private AvailableSettingsDescription()
  {
    //for GSON
  }

  /**
   * @param id          the id
   * @param name        the name
   * @param description the description
   * @param helpKey     the help key
   */
  public AvailableSettingsDescription( String id, String name, String description, String helpKey )
  {
    // All four values are stored as given; none is checked for null.
    this.id = id;
    this.name = name;
    this.description = description;
    this.helpKey = helpKey;
  }

  /**
   * The component name
   *
   * @return the component name
   */
  public String getName()
  {
    return name;
  }

  /**
   * The component description
   *
   * @return the component description
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * The component help key
   *
   * @return the component help key
   */
  public String getHelpKey()
  {
    return helpKey;
  }

  /**
   * @param keywords the keywords to search the component by
   */
  public void setKeywords( String keywords )
  {
    this.keywords = keywords;
  }

  /**
   * @param nameEn the English component name
   */
  public void setNameEn( String nameEn )
  {
    this.nameEn = nameEn;
  }

  /**
   * @param descriptionEn the English component description
   */
  public void setDescriptionEn( String descriptionEn )
  {
    this.descriptionEn = descriptionEn;
  }

  /**
   * @param keywordsEn the English keywords to search the component by
   */
  public void setKeywordsEn( String keywordsEn )
  {
    this.keywordsEn = keywordsEn;
  }
}
