/*
 * Connects the file change trigger to the task planner: it builds FileChangeTrigger instances,
 * describes the configuration form, validates definitions and produces summaries. A definition
 * holds a type property ("file" or "folder") and a path stored under a property chosen by that
 * type. getPathOutOfDef and getSummary read that path the same way, treating a missing or empty
 * type as "file". validate requires the chosen path to be present, parseable and absolute. The
 * factory is offered only to users with configuration permission.
 */
package com.inet.taskplanner.server.api.trigger.filechange;

import com.inet.annotations.PublicApi;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.FileField;
import com.inet.taskplanner.server.api.field.FolderField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;

import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Factory for creating new {@link FileChangeTrigger}s and interpreting their definitions.
 */
@PublicApi
public class FileChangeTriggerFactory extends TriggerFactory<FileChangeTrigger>
{
    /**
     * The id of this extension
     */
    public final static String EXTENSION_NAME = "trigger.filechange";

    /**
     * Property name for the mode to observe
     */
    public final static String PROPERTY_TYPE = "type";

    /**
     * value of {@link #PROPERTY_TYPE} for file
     */
    public final static String VALUE_FILE = "file";

    /**
     * value of {@link #PROPERTY_TYPE} for folder
     */
    public final static String VALUE_FOLDER = "folder";

    /**
     * property name for the path of the file
     */
    public final static String PROPERTY_FILE_PATH = "filepath";

    /**
     * property name for path of the folder
     */
    public static final String PROPERTY_FOLDER_PATH = "folderpath";

    /**
     * Constructor
     */
    public FileChangeTriggerFactory()
    {
        // Registers this factory under the extension id that getInformation also reports.
        super(EXTENSION_NAME);
    }

    /**
     * The trigger constructor reads the path itself and throws IllegalArgumentException for a null
     * or relative path.
     */
    @Override
    protected FileChangeTrigger createInstanceFrom(TriggerDefinition definition, GUID task)
    {
        return new FileChangeTrigger(definition);
    }

    @Override
    public TriggerInfo getInformation(GUID task)
    {
        String name = TaskPlannerServerPlugin.MSG.getMsg("trigger.filechange.name");
        String description = TaskPlannerServerPlugin.MSG.getMsg("trigger.filechange.description");
        URL icon = getClass().getResource("/com/inet/taskplanner/server/api/trigger/filechange/filechange.png");
        String readMoreKey = "taskplanner.trigger.filechange";
        // Form fields in display order: type select, file path, folder path.
        List<Field> fields = new ArrayList<>();

        List<LocalizedKey> types = new ArrayList<>();
        types.add(
                  new LocalizedKey(VALUE_FILE, TaskPlannerServerPlugin.MSG.getMsg("trigger.filechange.type.file")));
        types.add(new LocalizedKey(VALUE_FOLDER,
                                   TaskPlannerServerPlugin.MSG.getMsg("trigger.filechange.type.folder")));
        // Default value "file" matches the fallback that getPathOutOfDef applies when the type is
        // missing.
        SelectField modeField = new SelectField(PROPERTY_TYPE,
                                                TaskPlannerServerPlugin.MSG.getMsg("trigger.filechange.type.label"),
                                                types);
        modeField.setValue(VALUE_FILE);
        fields.add(modeField);

        FileField fieldFile = new FileField(PROPERTY_FILE_PATH,
                                            TaskPlannerServerPlugin.MSG.getMsg("trigger.filechange.type.file.label"));

        List<FieldCondition> conditionsFile = new ArrayList<>();
        // The file field is shown only while the select holds "file", and the folder field only
        // while it holds "folder".
        conditionsFile.add(FieldCondition.visible(modeField, FieldCondition.OP.equals, VALUE_FILE));
        fieldFile.setConditions(conditionsFile);
        fields.add(fieldFile);

        FolderField fieldFolder = new FolderField(PROPERTY_FOLDER_PATH,
                                                  TaskPlannerServerPlugin.MSG.getMsg("trigger.filechange.type.folder.label"));
        List<FieldCondition> conditionsFolder = new ArrayList<>();
        conditionsFolder.add(FieldCondition.visible(modeField, FieldCondition.OP.equals, VALUE_FOLDER));
        fieldFolder.setConditions(conditionsFolder);
        fields.add(fieldFolder);

        // Exposes the extension id, localized texts, icon, read-more key and form fields together.
        return new TriggerInfo(this.getExtensionName(), name, description, icon, readMoreKey, fields);
    }

    @Override
    public void validate(TriggerDefinition triggerDefinition, GUID task) throws ValidationException
    {
        // The path is read from the property that the type selects, so a folder path left over in
        // a file-type definition is ignored.
        String path = getPathOutOfDef(triggerDefinition);
        if (path == null)
        {
            throw new ValidationException(TaskPlannerServerPlugin.MSG.getMsg("trigger.filechange.error.noPath"));
        }
        Path asPath;
        try
        {
            // Paths.get throws InvalidPathException for strings the platform can't parse; its
            // message goes into the localized error.
            asPath = Paths.get(path);
        }
        catch (InvalidPathException e)
        {
            throw new ValidationException(TaskPlannerServerPlugin.MSG.getMsg("trigger.filechange.error.invalidPath",
                                                                             e.getMessage()));
        }
        // A relative path is rejected here, matching the check the trigger constructor makes
        // through PathValidator.
        if (!asPath.isAbsolute())
        {
            throw new ValidationException(TaskPlannerServerPlugin.MSG.getMsg("trigger.filechange.error.notAbsolutePath"));
        }
    }

    /**
     * Returns null when the property for the chosen type is unset; a null definition is rejected
     * outright.
     */
    @Nullable
    public static String getPathOutOfDef(TriggerDefinition definition)
    {
        if (definition == null)
        {
            throw new IllegalArgumentException("definition must not be null");
        }

        String mode = definition.getProperty(FileChangeTriggerFactory.PROPERTY_TYPE);
        String path = null;
        // Missing or empty type counts as "file", the form's default.
        if (mode == null || mode.isEmpty())
        {
            mode = FileChangeTriggerFactory.VALUE_FILE;
        }
        // Any type other than "file", including unknown values, reads the folder path property.
        if (FileChangeTriggerFactory.VALUE_FILE.equals(mode))
        {
            path = definition.getProperty(FileChangeTriggerFactory.PROPERTY_FILE_PATH);
        }
        else
        {
            path = definition.getProperty(FileChangeTriggerFactory.PROPERTY_FOLDER_PATH);
        }
        return path;
    }

    @Override
    public SummaryInfo getSummary(TriggerDefinition definition)
    {
        List<SummaryEntry> summary = new ArrayList<>();

        // Repeats getPathOutOfDef's rules for choosing the path, but has no null check on the
        // definition.
        String mode = definition.getProperty(FileChangeTriggerFactory.PROPERTY_TYPE);
        String path = null;
        if (mode == null || mode.isEmpty())
        {
            mode = FileChangeTriggerFactory.VALUE_FILE;
        }
        if (FileChangeTriggerFactory.VALUE_FILE.equals(mode))
        {
            path = definition.getProperty(FileChangeTriggerFactory.PROPERTY_FILE_PATH);
        }
        else
        {
            path = definition.getProperty(FileChangeTriggerFactory.PROPERTY_FOLDER_PATH);
        }

        // The message key takes the type as its suffix, e.g. "trigger.filechange.summary.folder",
        // and the path may be null.
        summary.add(
                    new SummaryEntry(TaskPlannerServerPlugin.MSG.getMsg("trigger.filechange.summary." + mode), path));

        return new SummaryInfo(summary);
    }

    @Override
    public boolean isAvailable()
    {
        // Hidden from users without configuration permission.
        return SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
    }
}
