package com.inet.taskplanner.server.api.trigger;

import com.inet.annotations.PublicApi;
import com.inet.taskplanner.server.api.trigger.filechange.PathValidator;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.SuppressFBWarnings;

/**
 * Builder to create a trigger definition to be register in an Task definition.
 * <p>
 * It triggers a run if a directory or a file is modified or deleted.
 */
@PublicApi
public class FileChangeTriggerBuilder
{

    /**
     * Create new TriggerDefinition that is activated on every change of the given file.
     * 
     * @param filepath the file path
     * @return the definition
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Files are not read, just referenced and prepared for triggering a change event." )
    public static TriggerDefinition createForFile( final String filepath )
    {
        // A null path string is passed on as a null Path rather than rejected here. Paths.get may
        // throw InvalidPathException for a malformed string.
        Path absoluteFilePath = filepath == null ? null : Paths.get( filepath );
        PathValidator.requireAbsolute( absoluteFilePath );
        return createFileDefinition( absoluteFilePath );
    }

    /**
     * Create new TriggerDefinition that is activated on every change of the given file.
     * 
     * @param filepath the file path
     * @return the definition
     */
    public static TriggerDefinition createForFile( final Path filepath )
    {
        PathValidator.requireAbsolute( filepath );
        return createFileDefinition( filepath );
    }

    private static TriggerDefinition createFileDefinition( Path absoluteFilePath )
    {
        TriggerDefinition def = new TriggerDefinition( "trigger.filechange" );
        // The "type" value decides which of "filepath" or "folderpath" is set. Both definitions
        // share the extension name "trigger.filechange".
        def.setProperty( "type", "file" );
        // Stored as given, with no conversion to an absolute path despite the variable name. A
        // relative input stays relative.
        def.setProperty( "filepath", absoluteFilePath.toString() );
        return def;
    }

    /**
     * Create new TriggerDefinition that is activated on every change inside of the given directory.
     * 
     * @param folderPath the folder
     * @return the definition
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Folder are not read, just referenced and prepared for triggering a change event." )
    public static TriggerDefinition createForFolder( final String folderPath )
    {
        Path absolutePath = folderPath == null ? null : Paths.get( folderPath );
        PathValidator.requireAbsolute( absolutePath );
        return createFolderDefinition( absolutePath );
    }

    /**
     * Create new TriggerDefinition that is activated on every change inside of the given directory.
     * 
     * @param directory the folder
     * @return the definition
     */
    public static TriggerDefinition createForFolder( final Path directory )
    {
        PathValidator.requireAbsolute( directory );
        return createFolderDefinition( directory );
    }

    private static TriggerDefinition createFolderDefinition( Path absolutePath )
    {
        TriggerDefinition def = new TriggerDefinition( "trigger.filechange" );
        def.setProperty( "type", "folder" );
        def.setProperty( "folderpath", absolutePath.toString() );
        return def;
    }
}
