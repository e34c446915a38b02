package com.inet.taskplanner.server.api.common;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.taskplanner.server.api.field.Field;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class {@link AbstractInfo} provides information about a specific factory and is used in general for all types of
 * {@link AbstractFactory}.
 * <p>
 * This class has to be (de-)serializable via {@link JsonData}.
 * </p>
 */
@JsonData
@PublicApi
public abstract class AbstractInfo
{
	private String extensionName;

	private String displayName;

	private String description;

	private URL iconURL;

	private String helpKey;

	private List<Field> fields;

	/**
	 * Creates a new {@link AbstractInfo} object with information about a factory which does not contain any fields.
	 * 
	 * @param extensionName the extension name of the respective factory
	 * @param displayName a display name of the factory
	 * @param description a short description what basically can be done with the factory
	 * @param iconURL a url returning an icon suitable to {@link AbstractFactory}
	 * @param helpKey the index key in the admin help
	 */
	public AbstractInfo( @Nonnull String extensionName, @Nonnull String displayName, @Nonnull String description, URL iconURL, String helpKey )
	{
		this( extensionName, displayName, description, iconURL, helpKey, Collections.emptyList() );
	}

	/**
	 * Creates a new {@link AbstractInfo} object with information about a factory and a {@link List} of fields.
	 * 
	 * @param extensionName the extension name of the respective factory
	 * @param displayName a display name of the factory
	 * @param description a short description what basically can be done with the factory
	 * @param iconURL a url returning an icon suitable to {@link AbstractFactory}
	 * @param helpKey the index key in the admin help
	 * @param fields a {@link List} with fields presented to the user in order to create definitions with this factory
	 */
	public AbstractInfo( @Nonnull String extensionName, @Nonnull String displayName, @Nonnull String description, URL iconURL, String helpKey, List<Field> fields )
	{
		if( extensionName == null )
		{
			throw new IllegalArgumentException( "extension name must not be null" );
		}
		if( displayName == null )
		{
			throw new IllegalArgumentException( "display name must not be null" );
		}
		if( description == null )
		{
			throw new IllegalArgumentException( "description must not be null" );
		}
		if( fields == null )
		{
			fields = Collections.emptyList();
		}
		this.extensionName = extensionName;
		this.displayName = displayName;
		this.description = description;
		this.iconURL = iconURL;
		this.helpKey = helpKey;
		this.fields = new ArrayList<>( fields );
	}

	/**
	 * Returns the extension name of the {@link AbstractFactory}.
	 * 
	 * @return the extension name of the respective factory
	 */
	@Nonnull
	public String getExtensionName()
	{
		return extensionName;
	}

	/**
	 * Returns a preferably localized display name for the respective factory.
	 * 
	 * @return display name of the respective factory
	 */
	@Nonnull
	public String getDisplayName()
	{
		return displayName;
	}

	/**
	 * Returns a short, preferably localized description what can be done with the factory.
	 * 
	 * @return description what can be done with the factory
	 */
	@Nonnull
	public String getDescription()
	{
		return description;
	}

	/**
	 * Returns url to a suitable icon for the respective factory.
	 * 
	 * @return an icon for the respective factory
	 */
	@Nullable
	public URL getIconURL()
	{
		return iconURL;
	}

	/**
	 * The index key in the admin help. Can be <code>null</code> if no help provided.
	 * 
	 * @return index key
	 */
	@Nullable
	public String getHelpKey()
	{
		return helpKey;
	}

	/**
	 * Returns the fields which will be displayed in the client.
	 * 
	 * @return fields to display in client
	 */
	public List<Field> getFields()
	{
		return fields;
	}
}
