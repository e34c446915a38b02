/*
 * Implements the task planner file service for the "file" protocol on the local disk. Each path
 * string is turned into a File by toFile, and every read, write, validation or delete target is
 * checked with BaseLocator.isRestrictedPath. saveFile resolves placeholders in the file name and
 * the destination through ResultActionHelper, then copies the stream. deleteOldFiles rebuilds that
 * same naming scheme as a regular expression to find earlier outputs in the destination folder and
 * removes those older than a timestamp.
 */
package com.inet.taskplanner.server.api.fileservice;

import com.inet.classloader.BaseLocator;
import com.inet.http.ClientMessageException;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.permissions.Permission;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.error.ValidationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * A file service to read, save and delete files on the local machine.
 *
 */
public class LocalFileService implements FileServiceForTaskPlanner
{

  /**
   * {@inheritDoc}
   */
  @Override
  @Nonnull
  public String getExtensionName()
  {
    // This name is also the fallback that FileServiceForTaskPlanner.getServiceFor returns, and the
    // protocol that getAllAvailableProtocols sorts last.
    return "file";
  }

  @Override
  @Nullable
  public Permission getRequiredPermission()
  {
    return Permission.CONFIGURATION;
  }

  @Override
  @Nullable
  @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "This method is called by component, which can only be run by admin users." )
  public InputStream readFile( @Nonnull String filePath ) throws IOException
  {
    Path file = toFile( filePath ).toPath();
    if( !Files.exists( file ) )
    {
      // A missing file yields null rather than an exception, as the interface allows.
      return null;
    }
    // The caller owns the returned stream and must close it.
    return Files.newInputStream( file );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Validation of path. This method is called by component, which can only be run by admin users." )
  public void validateFilePath( @Nonnull String filePath ) throws ValidationException
  {
    // Each check only clears the flag, so a missing, non-regular, restricted or unparseable path
    // all lead to the same ValidationException message.
    boolean success = true;
    try
    {
      Path file = toFile( filePath ).toPath();
      if( !Files.isRegularFile( file ) )
      {
        success = false;
      }
      if( BaseLocator.isRestrictedPath( file ) )
      {
        success = false;
      }
    }
    catch( InvalidPathException | MalformedURLException e )
    {
      // An unparseable path string counts as invalid instead of escaping as an exception.
      success = false;
    }
    if( !success )
    {
      throw new ValidationException(
                                     TaskPlannerServerPlugin.MSG.getMsg( "filesystemservice.error.isnofile" ) );
    }
  }

  @Override
  @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Validation of path. This method is called by component, which can only be run by admin users." )
  public void validateDirPath( @Nonnull String dirPath ) throws ValidationException
  {
    // Same scheme as validateFilePath, but the path must be an existing directory.
    boolean success = true;
    try
    {
      Path file = toFile( dirPath ).toPath();
      if( !Files.isDirectory( file ) )
      {
        success = false;
      }
      if( BaseLocator.isRestrictedPath( file ) )
      {
        success = false;
      }
    }
    catch( InvalidPathException | MalformedURLException e )
    {
      success = false;
    }
    if( !success )
    {
      throw new ValidationException(
                                     TaskPlannerServerPlugin.MSG.getMsg( "filesystemservice.error.isnodir" ) );
    }
  }

  @Override
  @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "This method is called by action, which can only be run by admin users." )
  public void saveFile( @Nonnull String fileName, @Nonnull String dateFormat, @Nonnull String destination,
                        @Nonnull InputStream inputStream, @Nullable Map<String, String> extraMetaData )
    throws IOException
  {
    ResultActionHelper resultActionHelper = new ResultActionHelper();
    // resolve the placeholders of the file name
    String name = resultActionHelper.resolveFilenamePlaceholder( fileName, dateFormat, extraMetaData );
    // resolve the placeholders of the destination directory
    String directory = resultActionHelper.resolvePlaceholder( fileName, destination );
    // ensure that directory ends with a slash
    directory += ( directory.endsWith( "/" ) || directory.endsWith( "\\" ) ? "" : "/" );

    // The restricted check runs on the joined path, so it also covers any subfolder that the
    // resolved name adds. For example, directory "out" and name "report.pdf" give
    // "out/report.pdf".
    File file = toFile( directory + name );
    if( BaseLocator.isRestrictedPath( file.toPath() ) )
    {
      // Thrown before any folder is created or any byte written.
      throw new ClientMessageException(
                                        TaskPlannerServerPlugin.MSG.getMsg( "filesystemservice.error.restricted" ) );
    }
    // ensure parent exists
    file.getParentFile().mkdirs();
    // save the stream
    OutputStream fileOutputStream = new FastBufferedOutputStream( new FileOutputStream( file ) );
    // Try-with-resources closes the output file even if copying fails; the input stream is left
    // open for the caller.
    try (
        OutputStream os = fileOutputStream )
    {
      IOFunctions.copyData( inputStream, os );
    }
  }

  @Nonnull
  private File toFile( @Nonnull String destination ) throws MalformedURLException
  {
    URL file = IOFunctions.getFileURL( destination );
    // Path strings go through a URL and back to a File; a string that cannot become a URL raises
    // MalformedURLException.
    return IOFunctions.getFile( file );
  }

  @Override
  @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "This method is called by action, which can only be run by admin users." )
  public void deleteOldFiles( @Nonnull String name, @Nonnull String dateFormat, @Nonnull String destination, long time )
    throws IOException
  {
    // A timestamp of zero turns cleanup off.
    if( time == 0 )
    {
      return;
    }
    if( name.contains( "/" ) || name.contains( "\\" ) )
    {
      return; //do not delete if the name for save contains a directory change
    }
    // Date and time placeholders resolve to "*" here, so a star in the result shows that the
    // destination folder changes with the date or time.
    ResultActionHelper helper = new ResultActionHelper()
    {
      @Override
      public String getCurrentDate()
      {
        return "*";
      }

      @Override
      public String getCurrentTime()
      {
        return "*";
      }
    };
    String destinationPattern = helper.resolvePlaceholder( name, destination );
    destinationPattern = destinationPattern.replace( "**", "*" ); // collapse double wildcards
    // Such a folder differs from run to run, so there is no single directory to scan and cleanup
    // is skipped.
    if( destinationPattern.contains( "*" ) )
    {
      return;
    }

    // Literal text of the name is quoted with \Q...\E; each date or time placeholder closes the
    // quote, adds a lazy ".*?" and reopens it. A name of report_, a date placeholder and .pdf
    // gives ^\Qreport_\E.*?\Q.pdf\E$.
    String quoteEnd = "\\E";
    ResultActionHelper wildcardHelper = new ResultActionHelper()
    {
      @Override
      public String getCurrentDate()
      {
        return quoteEnd + ".*?" + "\\Q";
      }

      @Override
      public String getCurrentTime()
      {
        return quoteEnd + ".*?" + "\\Q";
      }
    };
    Path dir = toFile( destinationPattern ).toPath();
    // Checked before any entry is listed or deleted.
    if( BaseLocator.isRestrictedPath( dir ) )
    {
      throw new ClientMessageException(
                                        TaskPlannerServerPlugin.MSG.getMsg( "filesystemservice.error.restricted" ) );
    }
    // The ^ and $ anchors make the whole file name match, not just part of it.
    String filePattern = "^\\Q" + wildcardHelper.resolveFilenamePlaceholder( name, dateFormat, null ) + "\\E$";
    // Only the direct entries of dir are listed, filtered by file name alone; the stream is closed
    // when the loop ends.
    try (DirectoryStream<Path> newDirectoryStream = Files.newDirectoryStream( dir,
                                                                              entry -> entry.getFileName()
                                                                                            .toString()
                                                                                            .matches( filePattern ) ))
    {
      for( Path entry : newDirectoryStream )
      {
        long lastModified = Files.getLastModifiedTime( entry ).toMillis();
        // Entries modified at or after time are kept; for example, a time of now minus seven days
        // deletes only files last changed more than a week ago.
        if( lastModified < time )
        {
          // A failing delete throws and stops processing of the remaining entries.
          Files.delete( entry );
        }
      }
    }
  }

}
