package com.inet.taskplanner.server.api.series;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.taskplanner.server.api.common.AbstractDefinition;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Definition to deliver a {@link Series}.
 */
@JsonData
@PublicApi
public class SeriesDefinition extends AbstractDefinition<SeriesDefinition>
{

    /**
     * Null until setCachedKeys is called; nothing clears it when the properties change.
     */
    private Set<String> cachedKeys;

    private SeriesDefinition()
    {
        super( "" );
    }

    /**
     * Create a new instance.
     * 
     * @param extensionName the name of the associated extension that create and runs the series
     * @see SeriesFactory#getExtensionName()
     */
    public SeriesDefinition( String extensionName )
    {
        super( extensionName );
    }

    /**
     * Create a new instance.
     * 
     * @param extensionName the name of the associated extension that create and runs the series
     * @param properties the property
     * @see SeriesFactory#getExtensionName()
     */
    public SeriesDefinition( String extensionName, @Nullable Map<String, String> properties )
    {
        super( extensionName, properties );
    }

    /**
     * @return a new instance with copied attributes
     */
    @Override
    @Nonnull
    public SeriesDefinition copyDefinition()
    {
        // The copy shares the same cachedKeys Set instance, since setCachedKeys stores the
        // reference it is given.
        SeriesDefinition definition = new SeriesDefinition( getExtensionName(), getProperties() );
        definition.setUid( getUid() );
        definition.setCachedKeys( cachedKeys );
        return definition;
    }

    /**
     * The result of {@link SeriesFactory#getKeys(SeriesDefinition)} can be cached in
     * the series.
     * 
     * @param cachedKeys All key of the series.
     */
    public void setCachedKeys( Set<String> cachedKeys )
    {
        // Keeps the caller's Set reference rather than a copy, so later changes to that set are
        // visible here.
        this.cachedKeys = cachedKeys;
    }

    /**
     * @return {@link #setCachedKeys(Set) }
     */
    public Set<String> getCachedKeys()
    {
        return cachedKeys;
    }

}
