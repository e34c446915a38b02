/*
 * Writes task result files into local directories and prunes earlier copies kept there. saveFile
 * and deleteOldFiles both expand the destination and the file name format through
 * ResultActionHelper. deleteOldFiles uses two subclassed helpers whose date and time methods
 * return wildcards: the first checks whether the directory itself depends on date or time, and the
 * second turns the file name format into a regular expression. validateDestination expands no
 * placeholders and only checks that the configured string names an existing directory.
 */
package com.inet.taskplanner.server.api.action.savefile;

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
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Default {@link SaveFileService} for copying files to local directories.
 */
public class LocalFileSaveService implements SaveFileService
{

    /**
     * Creates a new instance
     */
    public LocalFileSaveService()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getExtensionName()
    {
        // Fixed name that identifies this service among the SaveFileService extensions.
        return "file";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public Permission getRequiredPermission()
    {
        // The factory's isAvailable reads this value, so only users passing the CONFIGURATION
        // check make this service count as usable.
        return Permission.CONFIGURATION;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Validation of path. This method is called by action, which can only be run by admin users." )
    @Override
    public void validateDestination( @Nonnull String destination ) throws ValidationException
    {
        boolean exists = true;
        // A malformed path string makes Paths.get throw InvalidPathException, which is reported
        // the same way as a path that does not exist or is a regular file.
        try
        {
            exists = Files.isDirectory( Paths.get( destination ) );
        }
        catch( InvalidPathException e )
        {
            exists = false;
        }

        if( !exists )
        {
            throw new ValidationException( TaskPlannerServerPlugin.MSG.getMsg( "result.savefile.error.isnodir" ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "This method is called by action, which can only be run by admin users." )
    @Override
    public void saveFile( @Nonnull String fileName,
                          @Nonnull String fileNameFormat,
                          @Nonnull String destination,
                          @Nonnull InputStream inputStream,
                          @Nullable Map<String, String> metaProperties )
        throws IOException
    {
        fileName = ResultActionHelper.normalize( fileName );
        fileNameFormat = ResultActionHelper.normalize( fileNameFormat );
        ResultActionHelper resultActionHelper = new ResultActionHelper();
        // The format is expanded with the container's metadata, so the stored name can differ from
        // the incoming fileName.
        String destinationFileName = resultActionHelper.resolveFilenamePlaceholder( fileName, fileNameFormat, metaProperties );
        // The destination string may itself hold placeholders, which are expanded here with
        // fileName as context.
        String path = resultActionHelper.resolvePlaceholder( fileName, destination );
        Path outputFilePath = Paths.get( path ).resolve( destinationFileName );

        File outputFile = outputFilePath.toFile();
        // Missing parent directories are created first; the boolean result is ignored, so a
        // failure only surfaces when FileOutputStream cannot open the file.
        outputFile.getParentFile().mkdirs();
        // FileOutputStream truncates an existing file of the same name, so a run that resolves to
        // an identical name overwrites the earlier output.
        try( OutputStream outputStream = new FastBufferedOutputStream( new FileOutputStream( outputFile ) ))
        {
            IOFunctions.copyData( inputStream, outputStream );
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "This method is called by action, which can only be run by admin users." )
    @Override
    public void deleteOldFiles( @Nonnull String fileName,
                           @Nonnull String fileNameFormat,
                           @Nonnull String destination,
                           long deleteOlderThan ) throws IOException
    {
        // Zero is the value SaveFileResultAction keeps when no valid retention was configured, so
        // here it disables pruning rather than meaning delete everything.
        if(deleteOlderThan == 0)
        {
            // no deleting
            return;
        }
        fileName = ResultActionHelper.normalize(fileName);
        // This helper answers every date and time request with '*', so a date or time placeholder
        // in the destination leaves a wildcard in the resolved path.
        ResultActionHelper resultActionHelper = new ResultActionHelper()
        {
            // no date and time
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
        String path = resultActionHelper.resolvePlaceholder( fileName, destination );

        path=path.replace( "**", "*" );
        // If the directory depends on date or time, earlier runs may have written to other
        // directories that cannot be named, so nothing is deleted.
        if( path.contains( "*" ) )
        {
            // path contains placeholders. That means that date and/or time isn't known
            // so it's too dangerous to delete unknown file paths
            return;
        }
        // Inside a \Q...\E quoted pattern this string closes the quote, lazily matches any
        // characters and reopens the quote, so each date or time placeholder in the format becomes
        // a wildcard section.
        final String sectionSplitRegex = "\\E.*?\\Q";
        ResultActionHelper deleteHelper = new ResultActionHelper()
        {

            @Override
            public String getCurrentDate()
            {
                return sectionSplitRegex;
            }

            @Override
            public String getCurrentTime()
            {
                return sectionSplitRegex;
            }
        };
        Path destinationDir = Paths.get( path );
        String filenameFormat = ResultActionHelper.normalize(fileNameFormat);
        String filteredFileName = deleteHelper.resolveFilenamePlaceholder( fileName, filenameFormat, null );
        // split + quote for correct matching of special characters
        String filteredFilenames = "^\\Q"+filteredFileName+"\\E$";
        try(DirectoryStream<Path> paths = Files.newDirectoryStream( destinationDir, p -> p.getFileName().toString().matches( filteredFilenames )))
        {
            Iterator<Path> iterator = paths.iterator();
            while (iterator.hasNext())
            {
                Path filePath = iterator.next();
                // deleteOlderThan is an absolute epoch-millisecond cutoff, not an age; only
                // matching entries modified before it are removed.
                if (Files.getLastModifiedTime( filePath ).toMillis() < deleteOlderThan)
                {
                    Files.delete( filePath );
                }
            }
        }
    }
}
