/*
 * Builds and describes the file-change trigger. It turns a stored trigger definition into an
 * ObserverTrigger, offers the editor fields for choosing a file or a folder, validates definitions
 * and reports whether any backing service can be used. getPathOutOfDef reads the target path,
 * choosing the file or folder property by the type property. FileChangeService.getServiceFor then
 * picks a service by the path's protocol prefix, and that service both checks the path and creates
 * the observer the trigger wraps. Services are fetched from the plugin manager on each call, so
 * the factory keeps no state of its own.
 */
package com.inet.taskplanner.server.api.trigger.filechange;

import com.inet.annotations.PublicApi;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.FileField;
import com.inet.taskplanner.server.api.field.FolderField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * The trigger will work with most systems and filesystems by polling the file access data (time and size).
 */
@PublicApi
public class FileChangeTriggerFactory extends TriggerFactory<ObserverTrigger>
{
    /**
     * The system name to be used for this TriggerFactory.
     */
    public static final String EXTENSION_NAME = "trigger.filechange";

    /**
     * Property for the type of file change trigger.
     */
    public static final String PROPERTY_TYPE = "type";
    /**
     * Type of file change trigger that listens to changes in a single file.
     */
    public static final String VALUE_FILE = "file";
    /**
     * Type of file change trigger that listens to a folder and generates an event whenever any file inside the folder was changed.
     */
    public static final String VALUE_FOLDER = "folder";

    /**
     * Property for the file, if the type is {@link #VALUE_FILE}.
     */
    public static final String PROPERTY_FILE_PATH = "filepath";
    /**
     * Property for the folder, if the type is {@link #VALUE_FOLDER}.
     */
    public static final String PROPERTY_FOLDER_PATH = "folderpath";

    /**
     * Create an instance.
     */
    public FileChangeTriggerFactory()
    {
        super( EXTENSION_NAME );
    }

    @Override
    protected ObserverTrigger createInstanceFrom( TriggerDefinition triggerDefinition, GUID taskID )
    {
        // Definitions reaching here are expected to have passed validate, which rejects a null
        // path; getServiceFor calls startsWith on this value.
        String targetPath = getPathOutOfDef( triggerDefinition );
        FileChangeService service = FileChangeService.getServiceFor( targetPath );
        if( service == null )
        {
            // No service prefix matched and no service is named file, so no observer can be built;
            // the message receives the path as its only argument.
            throw new IllegalStateException( TaskPlannerServerPlugin.MSG.getMsg( "trigger.filechange.error.invalidPath", /* 0= */targetPath ) );
        }

        // Any type other than folder, including a missing one, observes a single file, matching
        // the file default in getPathOutOfDef.
        boolean folder = VALUE_FOLDER.equals( triggerDefinition.getProperty( PROPERTY_TYPE ) );

        try
        {
            // An IllegalArgumentException from building the observer is rewrapped below with the
            // task's name, so the message shows which task failed.
            FileChangeObserver instance = service.createObserver( targetPath, folder );
            return new ObserverTrigger( instance );
        }
        catch( IllegalArgumentException ex )
        {
            // The name used is the literal <null> when there is no task ID, the task's name if the
            // planner knows the task, and otherwise the ID's string form.
            String taskName = "<null>";
            if( taskID != null )
            {
                TaskDefinition taskDefinition = TaskPlanner.getInstance().getTaskDefinition( taskID );
                if( taskDefinition != null )
                {
                    taskName = taskDefinition.getName();
                }
                else
                {
                    taskName = "" + taskID;
                }
            }
            // The original exception is kept as the cause, and its toString puts the exception
            // class into the text.
            throw new IllegalArgumentException( "For task " + taskName + ": " + ex.toString(), ex );
        }
    }

    @Override
    public TriggerInfo getInformation( GUID id )
    {
        // Fields appear in this order: type selector, file path, folder path.
        List fields = new ArrayList<>();

        String name = TaskPlannerServerPlugin.MSG.getMsg( "trigger.filechange.name" );
        String description = TaskPlannerServerPlugin.MSG.getMsg( "trigger.filechange.description" );
        String helpKey = "taskplanner.trigger.filechange";
        URL imageURL = getClass().getResource( "/com/inet/taskplanner/server/api/trigger/filechange/filechange.png" );

        // file or folder
        List<LocalizedKey> types = new ArrayList<>();
        types.add( new LocalizedKey( VALUE_FILE, TaskPlannerServerPlugin.MSG.getMsg( "trigger.filechange.type.file" ) ) );
        types.add( new LocalizedKey( VALUE_FOLDER, TaskPlannerServerPlugin.MSG.getMsg( "trigger.filechange.type.folder" ) ) );
        SelectField typeField = new SelectField( PROPERTY_TYPE, TaskPlannerServerPlugin.MSG.getMsg( "trigger.filechange.type.label" ), types );
        // File is preselected, the same default that getPathOutOfDef applies when the type is
        // missing.
        typeField.setValue( VALUE_FILE );
        fields.add( typeField );

        // input for path of the file to watch
        FileField filePathField = new FileField( PROPERTY_FILE_PATH, TaskPlannerServerPlugin.MSG.getMsg( "trigger.filechange.type.file.label" ) );
        List<FieldCondition> conditions = new ArrayList<>();
        // Shown only while the selector equals file; the folder field below uses the folder value,
        // so only the path input for the chosen type is visible.
        conditions.add( FieldCondition.visible( typeField, FieldCondition.OP.equals, VALUE_FILE ) );
        filePathField.setConditions( conditions );
        // Protocol choices come from the registered services, with file sorted last: services
        // named smb, file and ftp give ftp, smb, file.
        filePathField.setProtocols( FileChangeService.getAllAvailableProtocols() );
        fields.add( filePathField );

        // input for path of the folder to watch
        FolderField folderPathField = new FolderField( PROPERTY_FOLDER_PATH, TaskPlannerServerPlugin.MSG.getMsg( "trigger.filechange.type.folder.label" ) );
        conditions = new ArrayList<>();
        conditions.add( FieldCondition.visible( typeField, FieldCondition.OP.equals, VALUE_FOLDER ) );
        folderPathField.setConditions( conditions );
        folderPathField.setProtocols( FileChangeService.getAllAvailableProtocols() );
        fields.add( folderPathField );

        return new TriggerInfo( getExtensionName(), name, description, imageURL, helpKey, fields );
    }

    @Override
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Files are not read, just referenced and prepared for triggering a change event.")
    public void validate( TriggerDefinition triggerDefinition, GUID id ) throws ValidationException
    {
        // Uses the same type-dependent lookup as instance creation, so a folder trigger is checked
        // against its folder path only.
        String targetPath = getPathOutOfDef( triggerDefinition );

        if( targetPath == null )
        {
            throw new ValidationException( TaskPlannerServerPlugin.MSG.getMsg( "trigger.filechange.error.noPath" ) );
        }

        FileChangeService service = FileChangeService.getServiceFor( targetPath );
        // When no service matches and none is named file, no further check runs and the definition
        // passes.
        if( service != null )
        {
            // Protocol-specific rules apply here; the local service, for example, requires an
            // absolute path.
            service.validatePath( targetPath );
        }
    }

    @Nullable
    public static String getPathOutOfDef( TriggerDefinition definition )
    {
        if( definition == null )
        {
            throw new IllegalArgumentException( "definition must not be null" );
        }

        String type = definition.getProperty( PROPERTY_TYPE );
        String targetPath = null;
        // A missing or empty type counts as file.
        if( type == null || type.isEmpty() )
        {
            type = VALUE_FILE;
        }

        // Any value other than file, not only folder, reads the folder path.
        if( VALUE_FILE.equals( type ) )
        {
            targetPath = definition.getProperty( PROPERTY_FILE_PATH );
        }
        else
        {
            targetPath = definition.getProperty( PROPERTY_FOLDER_PATH );
        }

        // Null when the selected property is unset.
        return targetPath;
    }

    @Override
    public SummaryInfo getSummary( TriggerDefinition triggerDefinition )
    {
        List<SummaryEntry> summaryAttributes = new ArrayList<>();

        // Repeats the type resolution of getPathOutOfDef, so a change to one needs the same change
        // in the other.
        String type = triggerDefinition.getProperty( PROPERTY_TYPE );
        String targetPath = null;
        if( type == null || type.isEmpty() )
        {
            type = VALUE_FILE;
        }

        if( VALUE_FILE.equals( type ) )
        {
            targetPath = triggerDefinition.getProperty( PROPERTY_FILE_PATH );
        }
        else
        {
            targetPath = triggerDefinition.getProperty( PROPERTY_FOLDER_PATH );
        }

        // The message key is built from the resolved type, for example
        // trigger.filechange.summary.folder; the displayed path may be null.
        summaryAttributes.add( new SummaryEntry( TaskPlannerServerPlugin.MSG.getMsg( "trigger.filechange.summary." + type ), targetPath ) );

        return new SummaryInfo( summaryAttributes );
    }

    @Override
    public boolean isAvailable()
    {
        // Services are tried in turn, and the first one that needs no permission, or whose
        // permission checkAccess grants, makes the trigger available.
        for( FileChangeService service : ServerPluginManager.getInstance().get( FileChangeService.class ) )
        {
            Permission requiredPermission = service.getRequiredPermission();
            if( requiredPermission != null && !SystemPermissionChecker.checkAccess( requiredPermission ) )
            {
                continue;
            }
            // at least one service is available
            return true;
        }
        // Either no service is registered or every service's permission was denied.
        return false;
    }
}
