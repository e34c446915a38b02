package com.inet.taskplanner.server.api.common;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.id.GUID;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Definition dedicated to a particular type of factory. So this definition will e.g. contain all properties the factory
 * needs to create its component from it.
 * <p>
 * This class has to be (de-)serializable via {@link JsonData}.
 * </p>
 * 
 * @param <T> type of the implementing definition itself
 */
@JsonData
@PublicApi
public abstract class AbstractDefinition<T extends AbstractDefinition<T>>
{
	private GUID uid;

	private String extensionName;

	private Map<String, String> properties = new HashMap<>();

	/**
	 * Used to specify the {@link #extensionName} of the respective {@link AbstractFactory}.
	 * 
	 * @param extensionName extension name of the definition
	 */
	public AbstractDefinition( @Nonnull String extensionName )
	{
		this( extensionName, null );
	}

	/**
	 * Used to specify the {@link #extensionName} of the respective {@link AbstractFactory} and to directly set some
	 * initial values for the {@link #properties} (optional).
	 * 
	 * @param extensionName extension name of the definition
	 * @param properties pre-defined properties used for initialization (can be empty or <code>null</code>)
	 */
	public AbstractDefinition( @Nonnull String extensionName, @Nullable Map<String, String> properties )
	{
		if( extensionName == null )
		{
			throw new IllegalArgumentException( "extension name must not be null" );
		}
		this.uid = GUID.generateNew();
		this.extensionName = extensionName;
		if( properties != null )
		{
			this.properties.putAll( properties );
		}
	}

	/**
	 * Must provide the extension name of the respective {@link AbstractFactory} via
	 * {@link #AbstractDefinition(String)} or {@link #AbstractDefinition(String, Map)} respectively.
	 * 
	 * @return the extension name
	 */
	@Nonnull
	public final String getExtensionName()
	{
		return extensionName;
	}

	/**
	 * @param uid the uid to set
	 */
	public void setUid( GUID uid )
	{
		this.uid = uid;
	}

	/**
	 * Each definition has a GUID to identify the definition.
	 * 
	 * @return the uid
	 */
	public GUID getUid()
	{
		return uid;
	}

	/**
	 * A map of implementation specific properties.
	 * 
	 * @return a map containing the properties
	 */
	@Nonnull
	public Map<String, String> getProperties()
	{
		return properties;
	}

	/**
	 * Returns the property for a specific key.
	 * 
	 * @param key the key to lookup for
	 * @return a string value for the key or <code>null</code> if key doesn't exist
	 */
	public String getProperty( String key )
	{
		return properties.get( key );
	}

	/**
	 * Sets a property.
	 * 
	 * @param key key of the property
	 * @param value value of the property
	 */
	public void setProperty( @Nullable String key, @Nullable String value )
	{
		properties.put( key, value );
	}

	/**
	 * Removes the stored property.
	 * 
	 * @param key key of the property which should be removed
	 * @return the value which is removed or null if no such entry exists
	 */
	public String removeProperty( String key )
	{
		return properties.remove( key );
	}

	/**
	 * Interface method to create a copy of the definition.
	 * 
	 * @return copied definition
	 */
	@Nonnull
	public abstract T copyDefinition();

	/**
	 * This method copies a set of definition by using {@link #copyDefinition()}
	 * 
	 * @param definitions the definitions which should be copied
	 * @return the copied definition list
	 */
	public static <T extends AbstractDefinition<T>> List<T> copyDefinitions( List<T> definitions )
	{
		return definitions.stream().map( ( t ) -> t.copyDefinition() ).collect( Collectors.toList() );
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + Objects.hashCode( extensionName );
		result = prime * result + Objects.hashCode( properties );
		result = prime * result + Objects.hashCode( uid );
		return result;
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
		{
			return true;
		}
		if( obj == null )
		{
			return false;
		}
		if( getClass() != obj.getClass() )
		{
			return false;
		}
		@SuppressWarnings( "unchecked" )
		AbstractDefinition<T> other = ( AbstractDefinition<T> )obj;
		if( extensionName == null )
		{
			if( other.extensionName != null )
			{
				return false;
			}
		}
		else if( !extensionName.equals(other.extensionName) )
		{
			return false;
		}
		if( properties == null )
		{
			if( other.properties != null )
			{
				return false;
			}
		}
		else if( !properties.equals(other.properties) )
		{
			return false;
		}
		if( !Objects.equals( uid, other.uid ) )
		{
			return false;
		}
		return true;
	}
}
