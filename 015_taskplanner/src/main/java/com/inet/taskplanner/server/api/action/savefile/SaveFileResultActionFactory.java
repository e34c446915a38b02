/*
 * Registers the save-file result action with the task planner. It builds the configuration form,
 * checks stored settings, creates SaveFileResultAction instances and summarizes a definition. The
 * three property keys tie these steps together: the form fields, validate, createInstanceFrom and
 * getSummary all read the same ResultActionDefinition properties. The action is offered only when
 * a registered SaveFileService needs no permission or its permission passes
 * SystemPermissionChecker.checkAccess.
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
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link ResultActionFactory} for the SaveFile result
 */
@InternalApi
public class SaveFileResultActionFactory extends ResultActionFactory
{

    /**
     * The id of this result action
     */
    public static final String EXTENSION_NAME = "result.savefile";

    /**
     * The property key of the destination
     */
    public static final String PROPERTY_DESTINATION = "destination";

    /**
     * The property key of the destination filename
     */
    public static final String PROPERTY_FILENAME_FORMAT = "filenameformat";

    /**
     * The property key of how long older files should be kept in the destination directory
     */
    public static final String PROPERTY_DELETE_DAYS = "deletedays";

    /**
     * Creates a new instance
     */
    public SaveFileResultActionFactory()
    {
        super( EXTENSION_NAME );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition def )
    {
        // Only FILE results are accepted, matching the FileResult cast in
        // SaveFileResultAction.handle.
        return Arrays.asList( ResultFlavor.FILE );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultActionInfo getInformation( @Nullable GUID taskId )
    {
        String name = TaskPlannerServerPlugin.MSG.getMsg( "result.savefile.name" );
        String description = TaskPlannerServerPlugin.MSG.getMsg( "result.savefile.description" );
        URL icon = getClass().getResource( "/com/inet/taskplanner/server/api/action/savefile/savefile.png" );
        String category = "taskplanner.action.savefile";

        FolderField dirField = new FolderField( PROPERTY_DESTINATION, TaskPlannerServerPlugin.MSG.getMsg( "result.savefile.destination" ) );
        // The folder field offers the protocols reported by
        // SaveFileService.getAllAvailableProtocols.
        dirField.setProtocols( SaveFileService.getAllAvailableProtocols() );
        FilenameField formatField = new FilenameField( PROPERTY_FILENAME_FORMAT, TaskPlannerServerPlugin.MSG.getMsg( "result.savefile.filenameformat" ) );
        // This default equals the fallback SaveFileResultAction uses when no format is stored.
        formatField.setValue( "[filename] [date] [time]" );
        NumberField deleteField = new NumberField( PROPERTY_DELETE_DAYS, TaskPlannerServerPlugin.MSG.getMsg( "result.savefile.deletedays" ) );

        List<Field> fields = Arrays.asList( dirField, formatField, deleteField );
        // Lists the placeholder names shown with this action: file name, date and time.
        List<String> placeholders = Arrays.asList( "filename", "date", "time" );
        return new ResultActionInfo( getExtensionName(), name, description, icon, category, fields, placeholders );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validate( @Nonnull ResultActionDefinition def, @Nullable GUID taskId ) throws ValidationException
    {
        String dir = def.getProperty( PROPERTY_DESTINATION );
        if( dir == null || dir.trim().isEmpty() )
        {
            throw new ValidationException( TaskPlannerServerPlugin.MSG.getMsg( "result.savefile.error.nodir" ) );
        }
        // When hasPlaceholderSet reports placeholders for the task, the directory is only known at
        // run time and is left unchecked; otherwise the matching service validates it, and with no
        // matching service nothing is checked here.
        if( !hasPlaceholderSet( dir, taskId ) )
        {
            SaveFileService service = SaveFileService.getServiceFor( dir );
            if(service!=null)
            {
                service.validateDestination(dir);
            }
        }

        String fileformat = def.getProperty( PROPERTY_FILENAME_FORMAT );
        if( fileformat == null || fileformat.trim().isEmpty() )
        {
            throw new ValidationException( TaskPlannerServerPlugin.MSG.getMsg( "result.savefile.error.nofilenameformat" ) );
        }

        // Delete days are optional; an empty value means no pruning, while non-integers and
        // negatives are rejected.
        fileformat = def.getProperty( PROPERTY_DELETE_DAYS );
        if( !StringFunctions.isEmpty( fileformat ) )
        {
            try
            {
                int formatValue = Integer.parseInt( fileformat );
                if( formatValue < 0 )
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

    /**
     * {@inheritDoc}
     */
    @Override
    protected SaveFileResultAction createInstanceFrom( @Nonnull ResultActionDefinition def, @Nullable GUID taskId )
    {
        // Properties pass through unchanged; the action itself applies the format default and
        // converts the days into a cutoff.
        return new SaveFileResultAction( def.getProperty( PROPERTY_DESTINATION ),
                                         def.getProperty( PROPERTY_FILENAME_FORMAT ),
                                         def.getProperty( PROPERTY_DELETE_DAYS ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SummaryInfo getSummary( @Nonnull ResultActionDefinition def )
    {
        List<SummaryEntry> entries = new ArrayList<>();
        // The summary shows only destination and format; the retention days are left out.
        entries.add( new SummaryEntry( TaskPlannerServerPlugin.MSG.getMsg( "result.savefile.summary.path" ), def.getProperty( PROPERTY_DESTINATION ) ) );
        entries.add( new SummaryEntry( TaskPlannerServerPlugin.MSG.getMsg( "result.savefile.summary.filenameformat" ),
                                       def.getProperty( PROPERTY_FILENAME_FORMAT ) ) );
        return new SummaryInfo( entries );

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable()
    {
        // Returns true at the first service that needs no permission or whose permission check
        // passes; with no registered services the action is unavailable.
        List<SaveFileService> fileService = ServerPluginManager.getInstance().get( SaveFileService.class );

        for( SaveFileService service : fileService )
        {
            Permission permission = service.getRequiredPermission();
            if( permission == null || SystemPermissionChecker.checkAccess( permission ) )
            {
                return true;
            }
        }

        return false;
    }
}
