/*
 * Serves paths that have no other protocol prefix by checking them as local file system paths and
 * watching them with a polling observer. Because it is named file, getServiceFor returns it as the
 * fallback. It requires the configuration permission that the factory's isAvailable checks.
 */
package com.inet.taskplanner.server.api.trigger.filechange;

import com.inet.permissions.Permission;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.error.ValidationException;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * A {@link FileChangeService} that works on local file systems by polling the contents of the file/folder.
 */
public class LocalFileChangeService implements FileChangeService
{
    @Nonnull
    @Override
    public String getExtensionName()
    {
        // This name is both the prefix that getServiceFor matches and the entry that is sorted
        // last in the protocol list.
        return "file";
    }

    @Nullable
    @Override
    public Permission getRequiredPermission()
    {
        return Permission.CONFIGURATION;
    }

    @Override
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "It is called by components, which can only be run by users with required permissions.")
    public void validatePath( @Nonnull String path ) throws ValidationException
    {
        Path targetPath = null;
        try
        {
            // Parsing fails on text that the platform's path syntax rejects, and the parser's
            // message is passed on in the ValidationException.
            targetPath = Paths.get( path );
        }
        catch( InvalidPathException ex )
        {
            throw new ValidationException( TaskPlannerServerPlugin.MSG.getMsg( "trigger.filechange.error.invalidPath", ex.getMessage() ) );
        }
        // A relative path such as data/in.csv is rejected, since it would resolve against the
        // server's working directory.
        if( !targetPath.isAbsolute() )
        {
            throw new ValidationException( TaskPlannerServerPlugin.MSG.getMsg( "trigger.filechange.error.notAbsolutePath" ) );
        }
    }

    @Nonnull
    @Override
    public FileChangeObserver createObserver( @Nonnull String path, boolean folder )
    {
        return new PollingFileChangeObserver( path, folder );
    }
}
