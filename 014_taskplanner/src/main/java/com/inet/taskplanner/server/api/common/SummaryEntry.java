package com.inet.taskplanner.server.api.common;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;

import javax.annotation.Nullable;

/**
 * An entry with two content fields: a label and a value.
 * 
 * 
 */
@JsonData
@PublicApi
public class SummaryEntry
{

    /**
     * Not final, so deserialisation can fill the fields after the private constructor. There are
     * no setters, so after construction an entry does not change.
     */
    private String label;

    private String value;

    private SummaryEntry()
    {
        // needed for serialisation only.
    }

    /**
     * @param label the label to describe the value.
     * @param value the value to display. Can be a html fragment. This fragment will be placed in a span environment.
     */
    public SummaryEntry( @Nullable String label, @Nullable String value )
    {
        this.label = label;
        this.value = value;
    }

    /**
     * The label to describe the value.
     * 
     * @return the label. Can be null.
     */
    @Nullable
    public String getLabel()
    {
        return label;
    }

    /**
     * The value related to the label.
     * 
     * @return the value. Can be html. Can be null.
     */
    @Nullable
    public String getValue()
    {
        return value;
    }
}
