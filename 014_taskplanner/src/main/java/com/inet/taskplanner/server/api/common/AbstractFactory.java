package com.inet.taskplanner.server.api.common;

import com.inet.annotations.PublicApi;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.plugin.NamedExtension;
import com.inet.taskplanner.server.api.error.ValidationException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory to provide the information about an abstract entity and to create it from a respective definition.
 * <p>
 * A factory will be registered as an plugin implementation with an individual extension name. The extension name of
 * this factory is to be added to the definitions of the respective type of entity.
 * </p>
 * 
 * @param <COMPONENT> type of the implementing task component itself
 * @param <DEFINITION> type of the definition used to create the component
 * @param <INFO> type of the information returned by the factory
 * @param <SUMMARY> type of the summary information returned by the factory
 */
@PublicApi
public abstract class AbstractFactory<COMPONENT, DEFINITION extends AbstractDefinition<DEFINITION>, INFO extends AbstractInfo, SUMMARY extends SummaryInfo> implements NamedExtension
{
	/** Extension name of the factory which is registered as plugin implementation. */
	@Nonnull
	private String extensionName;

	/**
	 * Used to specify the {@link #extensionName}.
	 * 
	 * @param extensionName extension name of the factory
	 */
	public AbstractFactory( @Nonnull String extensionName )
	{
		if( extensionName == null )
		{
			throw new IllegalArgumentException( "extension name must not be null" );
		}
		this.extensionName = extensionName;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Must be set via constructor: {@link #AbstractFactory(String)}.
	 * </p>
	 */
	@Override
	@Nonnull
	public final String getExtensionName()
	{
		return extensionName;
	}

	/**
	 * Validates a the specified definition for this factory.
	 * 
	 * @param definition the mandatory definition which should be validated.
	 * @param id optional id of the task for which the validation should occur.
	 * @throws ValidationException if the provided definition is not valid for this factory.
	 */
	protected abstract void validate( @Nonnull DEFINITION definition, @Nullable GUID id ) throws ValidationException;

	/**
	 * Creates an information object providing information like names, descriptions and fields.
	 * 
	 * @param id optional id of the task for which the information will be created
	 * @return an INFO object to display information in the taskplanner UI
	 */
	public abstract INFO getInformation( @Nullable GUID id );

	/**
	 * Creates an information object based on the definition. By default this call above.
	 * 
	 * @param definition used definition to get the info fields
	 * @param taskID optional id of the task for which the information will be created
	 * @return an INFO object to display information in the taskplanner UI
	 */
	public INFO getInformation( @Nonnull DEFINITION definition, @Nullable GUID taskID )
	{
		return getInformation( taskID );
	}

	/**
	 * Creates a concrete instance of the component based on the passed definition.
	 * <p>
	 * This method must <b>not</b> override. Implement {@link #createInstanceFrom(AbstractDefinition, GUID)} instead.
	 * </p>
	 * 
	 * @param definition used definition to create the instance
	 * @return created component instance
	 * @deprecated implement {@link #createInstanceFrom(AbstractDefinition, GUID)} instead
	 */
	@Deprecated
	protected COMPONENT createInstanceFrom( @Nonnull DEFINITION definition )
	{
		throw new IllegalStateException( "The method 'createInstanceFrom( @Nonnull DEFINITION definition, GUID taskID )' should be implemented instead." );
	}

	/**
	 * Creates a concrete instance of the component based on the passed definition.
	 * 
	 * @param definition used definition to create the instance
	 * @param taskID optional id of the task for which the component will be created
	 * @return created component instance
	 */
	protected COMPONENT createInstanceFrom( @Nonnull DEFINITION definition, @Nullable GUID taskID )
	{
		LogManager.deprecatedMessage();
		return createInstanceFrom( definition );
	}

	/**
	 * Creates a computed {@link SummaryInfo} instance providing information what this factory has created from passed
	 * definition.
	 * 
	 * @param definition definition used for the computation
	 * @return summary info showing the created element
	 */
	public abstract SUMMARY getSummary( @Nonnull DEFINITION definition );

	/**
	 * Convenience method to check if this factory should be available in UI.
	 * 
	 * @return <code>false</code> if this factory should not be available
	 */
	public boolean isAvailable()
	{
		return true;
	}

	/**
	 * Checks if factory is supported/allowed for task of system.
	 *
	 * @return <code>false</code> if not supported or allowed
	 */
	public boolean isSupportedForSystemTasks()
	{
		return true;
	}

	/**
	 * Returns keywords for the search.
	 * 
	 * @return Keywords separated with comma, not localized
	 */
	@Nonnull
	public String getKeywords()
	{
		return "";
	}

	/**
	 * This method checks if the passed {@link AbstractDefinition} can be used to create a specific component.
	 * 
	 * @param definition the definition to check
	 */
	protected final void checkDefinitionArgument( DEFINITION definition )
	{
		if( definition == null )
		{
			throw new IllegalArgumentException( "definition must not be null" );
		}
		if( !getExtensionName().equals( definition.getExtensionName() ) )
		{
			throw new IllegalArgumentException( String.format( "extension name of the definition \"%s\" does not match extension name of the factory \"%s\"", definition.getExtensionName(), getExtensionName() ) );
		}
	}
}
