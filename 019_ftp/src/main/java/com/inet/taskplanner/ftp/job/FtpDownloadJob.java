/*
 * Downloads the files of a server folder, or a single server file, into a local folder and returns
 * each one as a LocalFileResult. The constructor keeps the job definition's properties and builds
 * an FtpClientHelper from them. run connects, makes sure the local destination folder exists,
 * lists source.path and downloads each plain file whose name stays inside that folder. If the
 * listing or a download throws, run treats source.path as the path of one file, splits it into a
 * folder and a name, and downloads that file instead. After a successful connect, every exit from
 * run calls disconnect.
 */
package com.inet.taskplanner.ftp.job;

import com.inet.taskplanner.ftp.shared.FtpClientHelper;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.job.ResultContainer;
import com.inet.taskplanner.server.api.result.LocalFileResult;
import com.inet.taskplanner.server.api.result.Result;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.vfs2.FileNotFolderException;

/**
 * Job that downloads files from a server into a local directory.
 */
public class FtpDownloadJob extends Job
{
    private FtpClientHelper helper;
    /**
     * The definition's raw settings; run reads source.path and path from here.
     */
    private Map<String, String> properties;

    public FtpDownloadJob( JobDefinition definition )
    {
        // The condition goes to the Job base class. This class's evaluateCondition returns false
        // for any condition.
        super( definition.getCondition() );
        this.properties = definition.getProperties();
        this.helper = new FtpClientHelper( properties );
    }

    @Override
    protected JobResultContainer run() throws TaskExecutionException
    {
        try
        {
            helper.connect();
        }
        catch( Exception ex )
        {
            throw new TaskExecutionException( ex );
        }
        setProgress( 0 );

        List<Result> resultList = new ArrayList<>();
        // The factory's validate rejects a blank destination path before a job is created.
        String sourcepath = ResultActionHelper.getNonEmptyProperty( properties, "source.path" );
        String path = ResultActionHelper.getNonEmptyProperty( properties, "path" );
        File destDirectory = new File( path );
        // Missing destination folders, parents included, are created; if that fails, the run
        // disconnects and ends.
        if( !destDirectory.exists() )
        {
            if( !destDirectory.mkdirs() )
            {
                helper.disconnect();
                throw new TaskExecutionException( new IOException( "Could not create destination directory: " + destDirectory.getAbsolutePath() ) );
            }
        }
        // This also catches a path that exists but names a regular file.
        if( !destDirectory.isDirectory() )
        {
            helper.disconnect();
            throw new TaskExecutionException( new FileNotFolderException( path ) );
        }
        try
        {
            // If the listing or any download in this loop throws, the catch below retries
            // source.path as a single file.
            FTPFile[] files = helper.listFiles( sourcepath );
            for( FTPFile file : files )
            {
                // Folders and other non-file entries are skipped. So is any name that resolves
                // outside destDirectory or onto it, e.g. "../x" or ".".
                if( !file.isFile() || !isInsideDirectory( destDirectory, file.getName() ) )
                {
                    continue;
                }
                helper.download( destDirectory, sourcepath, file );
                // The result path is built from the same entry name the helper was given to
                // download.
                File downloadedFile = new File( destDirectory, file.getName() );
                resultList.add( new LocalFileResult( downloadedFile, false ) );
            }
        }
        catch( Exception ex )
        {
            try
            {
                //sourcepath is a file not a directory
                String sourceFolder = "/";
                FTPFile ftpfile = new FTPFile();
                // Example: "/reports/daily/a.csv" becomes "reports/daily/a.csv", then folder
                // "/reports/daily/" and name "a.csv". A bare "a.csv" keeps the folder "/".
                if( sourcepath.startsWith( "/" ) )
                {
                    sourcepath = sourcepath.substring( 1 );
                }
                if( sourcepath.lastIndexOf( "/" ) != -1 )
                {
                    sourceFolder +=sourcepath.substring( 0, sourcepath.lastIndexOf( "/" ) + 1 );
                    sourcepath = sourcepath.substring( sourcepath.lastIndexOf( "/" ) + 1 );
                }
                ftpfile.setName( sourcepath );
                helper.download( destDirectory, sourceFolder, ftpfile );
                File downloadedFile = new File( destDirectory, sourcepath );
                resultList.add( new LocalFileResult( downloadedFile, false ) );
            }
            catch( Exception ex2 )
            {
                // The error reported is the one from the listing or loop, not the fallback's.
                throw new TaskExecutionException( ex );
            }
        }
        finally
        {
            // Runs on success, after the fallback, and when either throws, so disconnect follows
            // every outcome of the transfer block.
            helper.disconnect();
        }
        // Progress jumps straight from 0 to 100; no per-file steps are reported.
        setProgress( 100 );

        return new ResultContainer( resultList );
    }

    @Override
    protected boolean evaluateCondition( ConditionDefinition conditionDefinition )
    {
        // Returns false whatever the condition definition holds.
        return false;
    }

    /**
     * Checks whether the given file name resolves to a location below the given directory.
     *
     * @param directory the local directory
     * @param name the file name
     * @return true if the resolved file lies inside the directory
     * @throws IOException if the paths cannot be resolved
     */
    private static boolean isInsideDirectory( File directory, String name ) throws IOException
    {
        // Canonical paths resolve ".." and ".", so the check compares resolved locations.
        // Path.startsWith compares whole name elements, so "/data/outx" does not count as inside
        // "/data/out".
        Path base = directory.getCanonicalFile().toPath();
        Path target = new File( directory, name ).getCanonicalFile().toPath();
        return !target.equals( base ) && target.startsWith( base );
    }

}
