package com.inet.taskplanner.server.api;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

/**
 * An option entry.
 */
@JsonData
@PublicApi
public class DataEntry
{

    /**
     * There are no setters, so values stay as given to the constructor. The private no-argument
     * constructor leaves the strings null and level 0. icon and level have no getters in this
     * class.
     */
    private String value;
    private String label;
    private String icon;
    private int level;

    /**
     * private constructor
     */
    @SuppressWarnings( "unused" )
    private DataEntry()
    {
    }

    /**
     * Creates a new entry.
     *
     * @param value the value
     * @param label the label
     * @param iconUrl the icon
     * @param level the level
     */
    public DataEntry( String value, String label, String iconUrl, int level )
    {
        this.value = value;
        this.label = label;
        this.icon = iconUrl;
        this.level = level;
    }

    /**
     * @return the value
     */
    public String getValue()
    {
        return value;
    }

    /**
     * @return the label
     */
    public String getLabel()
    {
        return label;
    }

}
