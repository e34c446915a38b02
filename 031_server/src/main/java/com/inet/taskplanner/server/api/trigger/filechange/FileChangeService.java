package com.inet.taskplanner.server.api.trigger.filechange;

import com.inet.annotations.InternalApi;
import com.inet.permissions.Permission;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.error.ValidationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * A service for listening to changes in a target.
 */
@InternalApi
public interface FileChangeService extends NamedExtension
{
    /**
     * Get the permission required to have access to the service.
     *
     * @return the required permission or null if always available
     */
    @Nullable
    Permission getRequiredPermission();

    /**
     * Validate if the string is valid.
     *
     * @param path the path to check
     * @throws ValidationException if the string is not valid
     */
    void validatePath(@Nonnull String path) throws ValidationException;

    /**
     * Create an observer for the specified path.
     *
     * @param path the path to create an observer for
     * @param folder true if the path is a folder
     * @return the new observer
     */
    @Nonnull
    FileChangeObserver createObserver(@Nonnull String path, boolean folder);

    /**
     * Get all available protocols for file change trigger, with "file" sorted last.
     *
     * @return the list of protocols
     */
    @Nonnull
    static List<String> getAllAvailableProtocols()
    {
        List<String> protocols = new ArrayList<>();
        ServerPluginManager.getInstance().get( FileChangeService.class ).forEach( service -> {
            protocols.add( service.getExtensionName() );
        } );

        // Sorts "file" after every other protocol and the rest case-insensitively, so ["file",
        // "ftp", "Dav"] becomes ["Dav", "ftp", "file"].
        Collections.sort( protocols, ( o1, o2 ) -> {
            if( "file".equalsIgnoreCase( o1 ) )
            {
                return 1;
            }
            if( "file".equalsIgnoreCase( o2 ) )
            {
                return -1;
            }
            return String.CASE_INSENSITIVE_ORDER.compare( o1, o2 );
        } );
        return protocols;
    }

    /**
     * Get the service that matches the target path. Target path must already have been validated.
     *
     * @param targetPath the path to the target
     * @return the matching service, the "file" service as fallback, or null if none is available
     */
    @Nullable
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "It is called by components, which can only be run by users with required permissions.")
    static FileChangeService getServiceFor( @Nonnull String targetPath )
    {
        FileChangeService fileService = null;
        // Services are tried in the order the plugin manager returns them, and the first whose
        // extension name is a prefix of the path wins.
        for( FileChangeService service : ServerPluginManager.getInstance().get( FileChangeService.class ) )
        {
            // This is a plain prefix test with no separator check, so a path starting with "file"
            // also matches the "file" service here.
            if( targetPath.startsWith( service.getExtensionName() ) )
            {
                return service;
            }

            // Remembers the "file" service as the fallback. The name must match exactly, including
            // case. The loop keeps going because a later service may still match the path.
            if( Objects.equals( "file", service.getExtensionName() ) )
            {
                fileService = service;
            }
        }

        // if we don't have a service for the specific path, we default to regular file handling
        return fileService;
    }
}
