package com.inet.taskplanner.server.api.common;

import com.inet.annotations.PublicApi;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.error.ValidationException;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Specific type of {@link AbstractFactory} which is independent from a series
 * 
 * @param <DEFINITION> The type of Definition which should be created.
 * @param <COMPONENT>  The type of Component which should be created.
 * @param <INFO>       The Information about the generic type.
 * @param <SUMMARY>    The Summary information type.
 */
@PublicApi
public abstract class SeriesIndependentFactory<COMPONENT, DEFINITION extends AbstractDefinition<DEFINITION>, INFO extends AbstractInfo, SUMMARY extends SummaryInfo> extends AbstractFactory<COMPONENT, DEFINITION, INFO, SUMMARY>
{

	/**
	 * Creates factory with plugin point.
	 * 
	 * @param extensionName plugin point name
	 */
	public SeriesIndependentFactory( String extensionName )
	{
		super( extensionName );
	}

	/**
	 * Validates the {@link AbstractDefinition}.
	 * 
	 * @param definition the definition which should be validated.
	 * @param id         optional id of the task for which the validation should occur.
	 * @throws ValidationException thrown in the case of invalid definitions.
	 */
	@Override
	public abstract void validate( @Nonnull DEFINITION definition, GUID id ) throws ValidationException;

	/**
	 * Creates the component based on the {@link AbstractDefinition}.
	 * 
	 * @param definition        the definition which should be used as base for the
	 *                          created component.
	 * @param taskID            optional id of the task for which the component
	 *                          should be created.
	 * @return created component instance
	 */
	public final COMPONENT createFrom( DEFINITION definition, @Nullable GUID taskID )
	{
		checkDefinitionArgument( definition );
		return createInstanceFrom( definition, taskID );
	}

	/**
	 * Update mechanism for the Factory.
	 * 
	 * @param definition The definition which should be updated.
	 * @param taskID     The ID for which the update should occur. Can hold a null
	 *                   value when it's not present.
	 * @return Should return the updated values, which will be set in the definition
	 *         via a map. When there are no values to update, return null.
	 */
	public Map<String, String> updateValues( @Nonnull DEFINITION definition, GUID taskID )
	{
		return null;
	}
}
