package com.inet.taskplanner.server.api.action.savefile;

import com.inet.annotations.InternalApi;
import com.inet.permissions.Permission;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.error.ValidationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Handles the file transfer between server and defined location.<br>
 *  @see SaveFileHandler
 *
 */
@InternalApi
public interface SaveFileService extends NamedExtension {
  /**
   * Get the permission that is required for using the service, depending on the parameters the permission may restrict
   * or extend the context of the service.<br>
   *  {@link TaskPlannerExportGeneralPermission}
   *
   * @return the required permission, or <code>null</code> if no permission is required or if a context is required for checking permission.
   */
  @Nullable
  Permission getRequiredPermission();

  /**
   * Save a file to a defined location.
   *
   * @param url {@link URL}
   * @param username the optional username that needs to be used for authentication
   * @param password the optional password that needs to be used for authentication
   * @param is the filedata to save
   * @param options optional options for saving
   * @throws IOException
   */
  void saveFile( @Nonnull String url, @Nonnull String username, @Nonnull String password, @Nonnull InputStream is, @Nullable Map<String, String> options ) throws IOException;

  /**
   * Delete old files from a location.
   *
   * @param url {@link URL}
   * @param username the optional username that needs to be used for authentication
   * @param password the optional password that needs to be used for authentication
   * @param daysOld only files modified more than this days ago will be deleted
   * @throws IOException
   */
  void deleteOldFiles( @Nonnull String url, @Nonnull String username, @Nonnull String password, long daysOld ) throws IOException;

  /**
   * Validates a url to check if it is a valid location.
   *
   * @param url the {@link URL} string to validate
   * @throws ValidationException if the string could not be a URL or the destination could not be accessed in any manner
   */
  void validateDestination( @Nonnull String url ) throws ValidationException;

  /**
   * Checks all implemented plugins for their supported protocols.
   *
   * @return a list of all supported protocols
   */
  @Nonnull
  static List<String> getAllAvailableProtocols() {
    List<String> list = new ArrayList<>();
    // Only extension names are collected, so a registered plugin adds one entry even if it shares
    // a name with another.
    List<SaveFileService> plugins = (List<SaveFileService>)ServerPluginManager.getInstance().get( SaveFileService.class );
    for( SaveFileService plugin : plugins ) {
      list.add( plugin.getExtensionName() );
    }
    //sorted case insensitive, with "file" always last
    Collections.sort( list, ( name1, name2 ) -> {
      // "file" is placed after every other name regardless of case, so it is listed last.
      if( "file".equalsIgnoreCase( name1 ) ) {
        return 1;
      } else if( "file".equalsIgnoreCase( name2 ) ) {
        return -1;
      }
      // Other names are ordered ignoring case, e.g. "FTP" before "sftp".
      return String.CASE_INSENSITIVE_ORDER.compare( name1, name2 );
    } );
    return list;
  }

  /**
   * Get the service implementation that supports a given protocol, if any is found
   *
   * @param urlString the url or protocol to check for a supported SaveFileService
   * @return a SaveFileService implementation if found, <code>null</code> otherwise
   */
  @Nullable
  @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Validation of path. This method is called by action, which can only be run by admin users." )
  static SaveFileService getServiceFor( @Nonnull String urlString ) {
    List<SaveFileService> plugins = (List<SaveFileService>)ServerPluginManager.getInstance().get( SaveFileService.class );
    SaveFileService fileService = null;
    for( SaveFileService plugin : plugins ) {
      if( urlString.startsWith( plugin.getExtensionName() ) ) {
        return plugin;
      }
      // The fallback needs the exact lowercase name "file". A URL that itself starts with "file"
      // is already returned by the prefix check above.
      if( Objects.equals( "file", plugin.getExtensionName() ) ) {
        //file has no protocol so by default we have to assume
        //that the url is just a file.
        //But we need to let the plugin impls decide if anything else matches first
        fileService = plugin;
      }
    }
    // Null only when no plugin name matched and no "file" plugin is registered.
    return fileService;
  }
}
