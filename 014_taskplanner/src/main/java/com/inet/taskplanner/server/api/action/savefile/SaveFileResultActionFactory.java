/*
 * Describes and builds the save-file result action: it supplies the settings form (destination
 * folder, filename format, days before old files are deleted), checks a definition's three
 * properties, and turns them into a SaveFileResultAction. The action accepts only FILE results.
 * The factory is offered only while at least one registered file service's permission is granted
 * to the current user.
 */
package com.inet.taskplanner.server.api.action.savefile;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FilenameField;
import com.inet.taskplanner.server.api.field.FolderField;
import com.inet.taskplanner.server.api.field.NumberField;
import com.inet.taskplanner.server.api.fileservice.FileServiceForTaskPlanner;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This {@link ResultActionFactory} is responsible for copy a saved result file to a local directory or to a network
 * share.
 *
 */
@InternalApi
public class SaveFileResultActionFactory extends ResultActionFactory<SaveFileResultAction>
{
	/**
	 * The extension name of this factory
	 */
	public static final String EXTENSION_NAME = "result.savefile";

	/**
	 * The property key used to save the destination directory or network share.
	 */
	public static final String PROPERTY_DESTINATION = "destination";

	/**
	 * The name of the parameter used for the filename format.
	 */
	public static final String PROPERTY_FILENAME_FORMAT = "filenameformat";

	/**
	 * The name of the parameter which defines how many days stored files should be stored.
	 */
	public static final String PROPERTY_DELETE_DAYS = "deletedays";

	/**
	 * Creates a new {@link SaveFileResultActionFactory} with the {@link #EXTENSION_NAME} as name of the plugin point.
	 */
	public SaveFileResultActionFactory()
	{
		// Definitions handled here must carry this same extension name, since
		// checkDefinitionArgument compares the two and rejects a mismatch.
		super( EXTENSION_NAME );
	}

	@Override
	public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition )
	{
		// Only FILE results are accepted because the action reads just that flavor and casts each
		// result to FileResult.
		return Arrays.asList( ResultFlavor.FILE );
	}

	@Override
	public ResultActionInfo getInformation( @Nullable GUID taskID )
	{
		String displayName = TaskPlannerServerPlugin.MSG.getMsg( "result.savefile.name" );
		String description = TaskPlannerServerPlugin.MSG.getMsg( "result.savefile.description" );
		URL iconURL = getClass().getResource( "/com/inet/taskplanner/server/api/action/savefile/savefile.png" );
		String helpKey = "taskplanner.action.savefile";

		FolderField destinationField = new FolderField( PROPERTY_DESTINATION, TaskPlannerServerPlugin.MSG.getMsg( "result.savefile.destination" ) );
		// The folder field offers every protocol that some available file service can handle.
		destinationField.setProtocols( FileServiceForTaskPlanner.getAllAvailableProtocols() );
		FilenameField fileNameFormat = new FilenameField( PROPERTY_FILENAME_FORMAT, TaskPlannerServerPlugin.MSG.getMsg( "result.savefile.filenameformat" ) );
		// This default matches the format the action falls back to when the stored format is null
		// or empty.
		fileNameFormat.setValue( "[filename] [date] [time]" );
		NumberField deleteOldFilesAction = new NumberField( PROPERTY_DELETE_DAYS, TaskPlannerServerPlugin.MSG.getMsg( "result.savefile.deletedays" ) );

		// These names are the placeholders the filename format may use, written in square brackets
		// such as [date].
		List<String> placeholders = Arrays.asList( "filename", "date", "time" );

		return new ResultActionInfo( getExtensionName(), displayName, description, iconURL, helpKey, Arrays.<Field>asList( destinationField, fileNameFormat, deleteOldFilesAction ), placeholders );
	}

	@Override
	protected void validate( @Nonnull ResultActionDefinition definition, @Nullable GUID taskID ) throws ValidationException
	{
		String dir = definition.getProperty( PROPERTY_DESTINATION );
		// Trimming means a destination of only spaces is rejected like a missing one.
		if( dir == null || dir.trim().isEmpty() )
		{
			throw new ValidationException( TaskPlannerServerPlugin.MSG.getMsg( "result.savefile.error.nodir" ) );
		}

		// A destination with a placeholder is only known at run time, so the file service checks
		// literal paths only; if no service matches the path, the check is skipped here.
		if( !hasPlaceholderSet( dir, taskID ) )
		{
			FileServiceForTaskPlanner fileService = FileServiceForTaskPlanner.getServiceFor( dir );
			if( fileService != null )
			{
				fileService.validateDirPath( dir );
			}
		}

		// Validate fileNameFormat
		String fileNameFormat = definition.getProperty( PROPERTY_FILENAME_FORMAT );
		// The format is required here, even though the action would fall back to its default for
		// an empty value.
		if( fileNameFormat == null || fileNameFormat.trim().isEmpty() )
		{
			throw new ValidationException( TaskPlannerServerPlugin.MSG.getMsg( "result.savefile.error.nofilenameformat" ) );
		}

		String deleteOldFilesDays = definition.getProperty( PROPERTY_DELETE_DAYS );
		// An empty day count is allowed and means old files are never given a deletion time.
		if( !StringFunctions.isEmpty( deleteOldFilesDays ) )
		{
			try
			{
				// Both a non-number such as "abc" and a negative value like "-3" end in the same
				// invaliddaynumber message.
				int deleteDays = Integer.parseInt( deleteOldFilesDays );
				if( deleteDays < 0 )
				{
					throw new ValidationException( TaskPlannerServerPlugin.MSG.getMsg( "result.savefile.error.invaliddaynumber" ) );
				}
			}
			catch( Exception e )
			{
				throw new ValidationException( TaskPlannerServerPlugin.MSG.getMsg( "result.savefile.error.invaliddaynumber" ) );
			}
		}

	}

	@Override
	protected SaveFileResultAction createInstanceFrom( @Nonnull ResultActionDefinition definition, @Nullable GUID guid )
	{
		// Raw property strings are passed on; the action normalizes the format and parses the day
		// count itself, ignoring a bad number.
		return new SaveFileResultAction( definition.getProperty( PROPERTY_DESTINATION ), definition.getProperty( PROPERTY_FILENAME_FORMAT ), definition.getProperty( PROPERTY_DELETE_DAYS ) );
	}

	@Override
	public SummaryInfo getSummary( @Nonnull ResultActionDefinition definition )
	{
		List<SummaryEntry> entries = new ArrayList<>();
		// The summary shows only path and format, not the deletion days.
		entries.add( new SummaryEntry( TaskPlannerServerPlugin.MSG.getMsg( "result.savefile.summary.path" ), definition.getProperty( PROPERTY_DESTINATION ) ) );
		entries.add( new SummaryEntry( TaskPlannerServerPlugin.MSG.getMsg( "result.savefile.summary.filenameformat" ), definition.getProperty( PROPERTY_FILENAME_FORMAT ) ) );

		return new SummaryInfo( entries );
	}

	@Override
	public boolean isAvailable()
	{
		for( FileServiceForTaskPlanner fileService : ServerPluginManager.getInstance().get( FileServiceForTaskPlanner.class ) )
		{
			Permission requiredPermission = fileService.getRequiredPermission();
			// A service with no required permission counts as usable; the loop returns on the
			// first usable one, and with no services registered the factory is unavailable.
			if( requiredPermission == null || SystemPermissionChecker.checkAccess( requiredPermission ) )
			{
				return true;
			}
		}
		return false;
	}

}
