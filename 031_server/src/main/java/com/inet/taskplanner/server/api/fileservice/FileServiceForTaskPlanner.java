package com.inet.taskplanner.server.api.fileservice;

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

/**
 * Service for reading, saving and deleting files used by the task planner. The extension name is the protocol that
 * is handled by the file service.
 */
@InternalApi
public interface FileServiceForTaskPlanner extends NamedExtension
{

  /**
   * Returns the permission that is required to use this file service.
   * 
   * @return Permission that is required to use this file service, or null
   */
  @Nullable
  Permission getRequiredPermission();

  /**
   * Read a file.
   * 
   * @param filePath the path to the file
   * @return the InputStream with the data, or null if file does not exists
   * @throws IOException reading the file failed
   */
  @Nullable
  InputStream readFile( @Nonnull String filePath ) throws IOException;

  /**
   * Save the stream into the destination.
   * 
   * @param fileName the file name if file name is not given by the destination path
   * @param dateFormat the format used to resolve the placeholders of the file name
   * @param destination the destination where the InputStream is saved
   * @param inputStream the InputStream with the data
   * @param extraMetaData key/value list of properties to resolve placeholders
   * @throws IOException saving the file failed
   */
  void saveFile( @Nonnull String fileName, @Nonnull String dateFormat, @Nonnull String destination,
                 @Nonnull InputStream inputStream, @Nullable Map<String, String> extraMetaData )
    throws IOException;

  /**
   * Delete old files in the structure of saveFile.
   * 
   * @param name the name that was used to save
   * @param dateFormat the date format that was used to save
   * @param destination the destination that was used to save
   * @param time timestamp to delete file that are older then it
   * @throws IOException deleting the old file failed
   */
  void deleteOldFiles( @Nonnull String name, @Nonnull String dateFormat, @Nonnull String destination, long time )
    throws IOException;

  /**
   * Check that the path is a valid file path.
   * 
   * @param filePath the path to the file to check
   * @throws ValidationException if the path is not a valid file path
   */
  void validateFilePath( @Nonnull String filePath ) throws ValidationException;

  /**
   * Check that the path is a valid directory path.
   * 
   * @param dirPath the path to the directory to check
   * @throws ValidationException if the path is not a valid directory path
   */
  void validateDirPath( @Nonnull String dirPath ) throws ValidationException;

  /**
   * Get a list of all available protocols supported by the file services from {@link FileServiceForTaskPlanner}.
   * The protocol "file" is sorted to the end.
   * 
   * @return list of all protocols supported by the file services
   */
  @Nonnull
  static List<String> getAllAvailableProtocols()
  {
    List<String> protocols = new ArrayList<>();
    ServerPluginManager pluginManager = ServerPluginManager.getInstance();
    List<FileServiceForTaskPlanner> filesService = pluginManager.get( FileServiceForTaskPlanner.class );
    for( FileServiceForTaskPlanner fileService : filesService )
    {
      protocols.add( fileService.getExtensionName() );
    }
    Collections.sort( protocols, ( protocol1, protocol2 ) -> {
      // "file" always compares as greater, so it sorts last. The other protocols follow
      // case-insensitive alphabetical order, for example [FTP, sftp, file].
      if( "file".equalsIgnoreCase( protocol1 ) )
      {
        return 1;
      }
      if( "file".equalsIgnoreCase( protocol2 ) )
      {
        return -1;
      }
      return String.CASE_INSENSITIVE_ORDER.compare( protocol1, protocol2 );
    } );

    return protocols;
  }

  /**
   * Get the first FileServiceForTaskPlanner whose protocol starts the given path
   * 
   * @param protocol the path starting with the protocol that is supported by the file service
   * @return FileServiceForTaskPlanner, the "file" service as fallback, or null if no file service was found
   */
  @Nullable
  static FileServiceForTaskPlanner getServiceFor( @Nonnull String protocol )
  {
    // The first service in plugin order whose name prefixes the path wins. Because this is a
    // prefix test, the order of registration matters when one name starts with another.
    List<FileServiceForTaskPlanner> filesService =
                                                 ServerPluginManager.getInstance().get( FileServiceForTaskPlanner.class );
    FileServiceForTaskPlanner fallback = null;
    for( FileServiceForTaskPlanner fileService : filesService )
    {
      if( protocol.startsWith( fileService.getExtensionName() ) )
      {
        return fileService;
      }
      // "file" is matched exactly and case-sensitively here. It is returned only if no service
      // name prefixes the path, and null is returned if "file" is not registered either.
      if( Objects.equals( "file", fileService.getExtensionName() ) )
      {
        fallback = fileService;
      }
    }
    return fallback;
  }
}
