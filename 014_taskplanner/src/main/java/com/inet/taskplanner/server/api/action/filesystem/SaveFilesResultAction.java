/*
 * Copies every file result of the finished jobs into a target directory and then prunes older
 * copies. The constructor turns the naming pattern and the cutoff day count into state used by
 * each run. handle walks each job container's file results, resolves the target path and name
 * through ResultActionHelper, streams the content to disk, reports progress and calls
 * deleteOldFiles after each written file. stopRequested sets a flag that handle checks before each
 * file.
 */
package com.inet.taskplanner.server.api.action.filesystem;

import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * A result action that saves the built-in file results at the specific target path.
 *
 */
public class SaveFilesResultAction extends ResultAction {

    private String targetDirectory;

    private String fileNamePattern;

    /**
     * Volatile so that a flag set by stopRequested on another thread is seen by the loop in
     * handle.
     */
    private volatile boolean cancelled;

    /**
     * Epoch milliseconds; files modified before it are deleted. Zero means pruning is off.
     */
    private long cutoffTime;

    /**
     * Create a new instance.
     *
     * @param targetDirectory target directory for files
     * @param pattern naming pattern for files
     * @param cutoffDays number of days after which older files are deleted
     */
    public SaveFilesResultAction( @Nonnull String targetDirectory, String pattern, String cutoffDays )
    {
        this.targetDirectory = targetDirectory;
        if( pattern == null || pattern.isEmpty() )
        {
            // A null or empty pattern falls back to the file name followed by the date and time.
            pattern = "[filename] [date] [time]";
        }
        this.fileNamePattern = ResultActionHelper.normalize( pattern );
        try
        {
            // If cutoffDays is null or not a number, the exception is swallowed and cutoffTime
            // stays 0, so nothing is ever deleted.
            int days = Integer.valueOf( cutoffDays );
            if( days >= 0 )
            {
                // Half a day is added to the span. For example, 7 days gives 7.5 × 86,400,000 =
                // 648,000,000 ms before construction time. Negative values leave pruning off.
                cutoffTime = System.currentTimeMillis() - (long)( ( (double)days + 0.5 ) * 86400000 );
            }
        }
        catch( Throwable t )
        {
            // do nothing
        }
    }

    @Override
    @SuppressFBWarnings(value="PATH_TRAVERSAL_IN", justification="Only admin users are allowed to run this action.")
    protected void handle( List<JobResultContainer> results ) throws TaskExecutionException
    {
        setProgress( 0 );
        ResultActionHelper helper = new ResultActionHelper();
        for( int i = 0; i < results.size(); i++ )
        {
            int resultProgress = 0;
            JobResultContainer container = results.get( i );
            List<Result> fileResults = container.getResults( ResultFlavor.FILE );
            for( int k = 0; k < fileResults.size(); k++ )
            {
                // The flag is checked only between files. A copy that has already started runs to
                // completion.
                if( cancelled )
                {
                    return;
                }
                Result result = fileResults.get( k );
                String filename = ( (FileResult)result ).getFileName();
                String resolvedName =
                    helper.resolveFilenamePlaceholder( filename, fileNamePattern, container.getMetaProperties() );

                // The directory may hold placeholders, which are resolved against the current file
                // name. The pattern-resolved name is then appended to it.
                File file = Paths.get( helper.resolvePlaceholder( filename, targetDirectory ) ).resolve( resolvedName )
                    .toFile();
                // Creates any missing directories so that FileOutputStream can open the file.
                file.getParentFile().mkdirs();
                try( OutputStream out = new FastBufferedOutputStream( new FileOutputStream( file ) );
                     InputStream in = ( (FileResult)result ).getFileContent() )
                {
                    IOFunctions.copyData( in, out );
                }
                catch( Exception e )
                {
                    // Any failure to open, read or copy aborts the whole action, not just this
                    // file.
                    throw new TaskExecutionException( e, TaskPlannerCodes.FileCannotBeWritten );
                }

                deleteOldFiles( filename );

                // For example, with 2 containers and 2 files in the first, progress goes to 25 and
                // then 50.
                resultProgress = 100 * ( i + 1 ) / results.size();
                setProgress( resultProgress * ( k + 1 ) / fileResults.size() );
            }
            setProgress( resultProgress );
        }
        setProgress( 100 );
    }

    @SuppressFBWarnings(value="PATH_TRAVERSAL_IN", justification="Only admin users are allowed to run this action.")
    private void deleteOldFiles( String filename ) throws TaskExecutionException
    {
        try
        {
            // Pruning is off when the cutoff day count is unset, unparsable or negative.
            if( cutoffTime == 0 )
            {
                return;
            }
            // Date and time resolve to "*", so that the same pattern matches copies written at any
            // time.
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
            // Adjacent placeholders can each yield "*". Collapsing them keeps a single-segment
            // glob.
            String pathString = helper.resolvePlaceholder( filename, targetDirectory ).replace( "**", "*" );

            Path path = Paths.get( pathString );
            // A wildcard in the directory itself means the last path segment is used as a glob
            // over its parent. Matching entries are removed with deleteDir, so they can be
            // directories.
            if( pathString.contains( "*" ) )
            {
                try( DirectoryStream<Path> dirStream = Files.newDirectoryStream( path.getParent(), path.getFileName().toString() ) )
                {
                    for( Path p : dirStream )
                    {
                        if( Files.getLastModifiedTime( p ).toMillis() < cutoffTime )
                        {
                            IOFunctions.deleteDir( p );
                        }
                    }
                }
                return;
            }
            // Otherwise the directory is fixed, and the file name pattern, with date and time
            // wildcarded, selects which files are checked.
            String fileNameWithPlaceholder = helper.resolveFilenamePlaceholder( filename, fileNamePattern, null );
            try( DirectoryStream<Path> dirStream =
                Files.newDirectoryStream( path, fileNameWithPlaceholder.replace( "**", "*" ) ) )
            {
                for( Path p : dirStream )
                {
                    if( Files.getLastModifiedTime( p ).toMillis() < cutoffTime )
                    {
                        Files.delete( p );
                    }
                }
            }
        }
        catch( Exception e )
        {
            throw new TaskExecutionException( e, TaskPlannerCodes.OldFilesCannotBeDeleted );
        }
    }

    @Override
    public void stopRequested()
    {
        cancelled = true;
    }
}
