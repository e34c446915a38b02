package com.inet.taskplanner.server.api.common;

import com.inet.annotations.PublicApi;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.series.Series;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Specific type of {@link AbstractFactory} involving a {@link Series}.
 * 
 * @param <SUMMARY> type of the summary information to be returned
 * @param <COMPONENT> type of the component to be created
 * @param <DEFINITION> type of the definition used to create the component
 * @param <INFO> type of the information to be returned
 */
@PublicApi
public abstract class SeriesDependentFactory<COMPONENT, DEFINITION extends AbstractDefinition<DEFINITION>, INFO extends AbstractInfo, SUMMARY extends SummaryInfo> extends AbstractFactory<COMPONENT, DEFINITION, INFO, SUMMARY>
{
	/**
	 * The first character indicates the start of a place holder.
	 */
	public static final String PLACEHOLDER_START_CHARACTER = "[";

	/**
	 * The last character indicates the end of a place holder
	 */
	public static final String PLACEHOLDER_END_CHARACTER = "]";

	/**
	 * Creates factory with plugin point.
	 * 
	 * @param extensionName plugin point name
	 */
	public SeriesDependentFactory( String extensionName )
	{
		super( extensionName );
	}

	/**
	 * Validates the {@link AbstractDefinition} and an optionally a {@link Series} depending on this definition.
	 * 
	 * @param definition to validate
	 * @param seriesDefinition The series which can provide values for this definition
	 * @param taskID optional id of the task for which the validation should occur.
	 * @throws ValidationException thrown in the case of invalid definitions.
	 */
	public final void validate( @Nonnull DEFINITION definition, @Nullable SeriesDefinition seriesDefinition, @Nullable GUID taskID ) throws ValidationException
	{
		if( seriesDefinition != null )
		{
			try
			{
				Map<String, String> properties = null;
				try
				{
					properties = getFirstValueFromSeries( seriesDefinition, taskID );
				}
				catch( IllegalStateException e )
				{
					throw e;
				}
				catch( Throwable e )
				{
					TaskPlannerServerPlugin.LOGGER.debug( e );
				}
				if( properties != null )
				{
					// replace empty values with placeholder
					for( Map.Entry<String, String> entry : properties.entrySet() )
					{
						if( StringFunctions.isEmpty( entry.getValue() ) )
						{
							properties.put( entry.getKey(), "{" + entry.getKey() + "}" );
						}
					}

					definition = patchDefinitionProperties( definition, properties, taskID );
					validate( definition, taskID );
					return;
				}
			}
			catch( IllegalStateException exp )
			{
				throw new ValidationException( exp.getMessage() );
			}
		}
		validate( definition, taskID );
	}

	/**
	 * Updates the components values depending on at least some certain value from the {@link Series}.
	 * 
	 * @param definition the definition which can hold placeholders
	 * @param seriesDefinition the series which should be used to patch the place holders.
	 * @param taskID optional id of the task for which the update should occur.
	 * @return Map with properties containing placeholders and their updated values. Must be <code>null</code> when no
	 *         values are updated.
	 */
	@Nullable
	public final Map<String, String> updateValues( @Nonnull DEFINITION definition, @Nullable SeriesDefinition seriesDefinition, GUID taskID )
	{
		if( seriesDefinition != null )
		{
			try
			{
				Map<String, String> values = getFirstValueFromSeries( seriesDefinition, taskID );
				DEFINITION copyDefinition = patchDefinitionProperties( definition, values, taskID );
				return updateValues( copyDefinition, definition, seriesDefinition, taskID );
			}
			catch( Throwable ex )
			{
				TaskPlannerServerPlugin.LOGGER.debug( ex );
			}
		}
		return updateValues( definition, null, null, taskID );
	}

	/**
	 * Update method dedicated for direct use-cases of new factory implementations.
	 * 
	 * @param patchedDefinition the definition with patched placeholders
	 * @param unpatchedDefinition the original definition which can hold placeholders
	 * @param seriesDefinition the series which should be used to patch the place holders.
	 * @param taskID id of the task for which the update should occur.
	 * @return Map with properties containing placeholders and their updated values. Must be <code>null</code> when no
	 *         values are updated.
	 */
	@Nullable
	public Map<String, String> updateValues( @Nonnull DEFINITION patchedDefinition, @Nullable DEFINITION unpatchedDefinition, @Nullable SeriesDefinition seriesDefinition, @Nonnull GUID taskID )
	{
		return null;
	}

	/**
	 * Creates the component based on the {@link AbstractDefinition} and the values of a {@link Series}.
	 * 
	 * @param definition the definition which should be used as base for the created component.
	 * @param seriesProperties a map which contains the values used to patch the placeholders of the definition
	 * @param taskID optional id of the task for which the component should be created.
	 * @return created component instance
	 */
	@Nonnull
	public COMPONENT createFrom( @Nonnull DEFINITION definition, @Nullable Map<String, String> seriesProperties, @Nullable GUID taskID )
	{
		checkDefinitionArgument( definition );
		if( seriesProperties != null )
		{
			return createInstanceFrom( patchDefinitionProperties( definition, seriesProperties, taskID ), taskID );
		}
		else
		{
			return createInstanceFrom( definition, taskID );
		}
	}


	/**
	 * This method execute the method {@link Series#iterator()} and returns the first value.<br>
	 * Finally it calls the method {@link Series#cleanUp(boolean)} to clean up.
	 *
	 * @param series the series from which the first value should be added.
	 * @param taskID optional id of the task for which the series should be created.
	 * @return a mapping from field key to the field value
	 * @throws IllegalStateException in case the extension dependency is not available
	 */
	@Nonnull
	protected Map<String, String> getFirstValueFromSeries( @Nonnull SeriesDefinition series, @Nullable GUID taskID ) throws IllegalStateException
	{
		try
		{
			SeriesFactory factory = ( SeriesFactory )ServerPluginManager.getInstance().getSingleInstanceByName( SeriesFactory.class, series.getExtensionName(), false );

			// series with trigger placeholders provide no values here
			if( factory.hasTriggerPlaceholders( series ) )
			{
				return Collections.emptyMap();
			}

			Series seriesInstance = ( Series )factory.createFrom( series, taskID );
			Map<String, String> firstValue;
			try
			{
				Iterator<Map<String, String>> iter = seriesInstance.iterator();

				if( iter.hasNext() )
				{
					firstValue = iter.next();
				}
				else
				{
					firstValue = Collections.emptyMap();
				}
			}
			finally
			{
				// the series instance is only used here, so clean it up
				try
				{
					seriesInstance.cleanUp( true );
				}
				catch( Exception e )
				{
					TaskPlannerServerPlugin.LOGGER.debug( e );
				}
			}
			return firstValue;
		}
		catch( IllegalStateException exp )
		{
			throw new IllegalStateException( TaskPlannerServerPlugin.MSG.getMsg( "series.validation.extensionMissing", series.getExtensionName() ) );
		}
	}

	
	/**
	 * Returns a copy of the definition with updated placeholder values.
	 * 
	 * @param baseDefinition the source definition
	 * @param seriesProperties The value which should be taken over.
	 * @param taskID optional id of the task for which the information is requested.
	 * @return a copy of definition with replaced values
	 */
	protected DEFINITION patchDefinitionProperties( @Nonnull DEFINITION baseDefinition, @Nonnull Map<String, String> seriesProperties, @Nullable GUID taskID )
	{
		// copy definition
		DEFINITION copyDefinition = baseDefinition.copyDefinition();
		AbstractInfo information = getInformation( taskID );
		if( information != null )
		{
			Map<String, String> properties = copyDefinition.getProperties();
			information.getFields().stream().forEach( ( field ) -> {
				properties.put( field.getKey(), field.patchSeriesPlaceholderInValue( properties.get( field.getKey() ), seriesProperties ) );
			} );
		}
		return copyDefinition;
	}
}
