/*
 * Plugs the file system result action into the task planner. It describes the configuration form:
 * a destination folder and a file name format with the filename, date and time placeholders. It
 * also validates a saved definition, builds the action from the definition's two properties and
 * summarizes them for display. Only FILE results are requested for the action, and it is available
 * only to users holding the configuration permission.
 */
package com.inet.taskplanner.server.api.action.filesystem;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FolderField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The factory for the file system action.
 */
@InternalApi
public class FileSystemResultActionFactory extends ResultActionFactory<FileSystemResultAction> {

    /**
     * The actions extension name.
     */
    public static final String EXTENSION_NAME = "result.filesystem";

    /**
     * The property that should contain the directory path.
     */
    public static final String PROPERTY_DESTINATION_DIR = "destinationDir";

    /**
     * The property that should contain the filename format.
     */
    public static final String PROPERTY_FILENAME_FORMAT = "filenameformat";

    /**
     * Create a new instance.
     */
    public FileSystemResultActionFactory() {
        super( EXTENSION_NAME );
    }

    @Override
    public ResultActionInfo getInformation( GUID uuid ) {
        // The name, description and field labels are looked up by key in the plugin's message
        // bundle.
        String actionName = TaskPlannerServerPlugin.MSG.getMsg( "result.filesystem.name" );
        String actionDescription = TaskPlannerServerPlugin.MSG.getMsg( "result.filesystem.description" );
        URL actionIcon = getClass().getResource( "/com/inet/taskplanner/server/api/action/filesystem/filesystem.png" );
        String helpTopicId = "taskplanner.action.filesystem";
        FolderField filesystemField = new FolderField( PROPERTY_DESTINATION_DIR, TaskPlannerServerPlugin.MSG.getMsg( "result.filesystem.path" ) );
        TextField formatField = new TextField( PROPERTY_FILENAME_FORMAT, TaskPlannerServerPlugin.MSG.getMsg( "result.filesystem.filenameformat" ) );
        // Pre-filled with the same default that the action's constructor uses when the format is
        // null or empty.
        formatField.setValue( "[filename] [date] [time]" );
        // Placeholder names offered with the form. They match the bracketed tokens of the default
        // format.
        List<String> placeholders = Arrays.asList( "filename", "date", "time" );
        return new ResultActionInfo( getExtensionName(), actionName, actionDescription, actionIcon, helpTopicId,
                Arrays.asList( new Field[] { filesystemField, formatField } ), placeholders );
    }

    @Override
    public void validate( ResultActionDefinition definition, GUID uuid ) throws ValidationException {
        String path = definition.getProperty( PROPERTY_DESTINATION_DIR );
        // A null, empty or whitespace-only directory is rejected before any path parsing.
        if( path == null || path.trim().isEmpty() ) {
            throw new ValidationException( TaskPlannerServerPlugin.MSG.getMsg( "result.filesystem.error.nodir" ) );
        }
        // A path containing placeholders is only resolved when the action runs, so its syntax
        // check is skipped here. Otherwise `Paths.get` throws `InvalidPathException` for a string
        // the platform cannot parse, such as one containing a NUL character, and that becomes a
        // validation error.
        if( !hasPlaceholderSet( path, uuid ) ) {
            try {
                Paths.get( path );
            } catch( InvalidPathException ex ) {
                throw new ValidationException( TaskPlannerServerPlugin.MSG.getMsg( "result.filesystem.error.isnodir" ) );
            }
        }

        // The same variable is reused for the format. A blank format is rejected here even though
        // the action's constructor would substitute a default.
        path = definition.getProperty( PROPERTY_FILENAME_FORMAT );
        if( path == null || path.trim().isEmpty() ) {
            throw new ValidationException( TaskPlannerServerPlugin.MSG.getMsg( "result.filesystem.error.nofilenameformat" ) );
        }
    }

    @Override
    protected FileSystemResultAction createInstanceFrom( ResultActionDefinition definition, GUID taskID ) {
        // Both properties are passed on exactly as stored. The action's constructor supplies the
        // default format when that property is null or empty.
        String dir = definition.getProperty( PROPERTY_DESTINATION_DIR );
        String filenameFormat = definition.getProperty( PROPERTY_FILENAME_FORMAT );
        return new FileSystemResultAction( dir, filenameFormat );
    }

    @Override
    public SummaryInfo getSummary( ResultActionDefinition definition ) {
        List<SummaryEntry> entries = new ArrayList<>();
        // Shows the raw stored values with placeholders unresolved. A missing property is passed
        // to the entry as null.
        entries.add( new SummaryEntry( TaskPlannerServerPlugin.MSG.getMsg( "result.filesystem.summary.path" ),
                definition.getProperty( PROPERTY_DESTINATION_DIR ) ) );
        entries.add( new SummaryEntry( TaskPlannerServerPlugin.MSG.getMsg( "result.filesystem.summary.filenameformat" ),
                definition.getProperty( PROPERTY_FILENAME_FORMAT ) ) );
        return new SummaryInfo( entries );
    }

    @Override
    public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition ) {
        // FILE is the one flavor that the action's `handle` reads from each container.
        return Arrays.asList( ResultFlavor.FILE );
    }

    @Override
    public boolean isAvailable() {
        // Availability depends on the current user holding the CONFIGURATION permission, as
        // checked by `SystemPermissionChecker`.
        return SystemPermissionChecker.checkAccess( Permission.CONFIGURATION );
    }
}
