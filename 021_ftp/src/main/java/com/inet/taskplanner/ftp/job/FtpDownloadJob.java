/*
 * Downloads files from an FTP, FTPS or SFTP server into a local directory and reports each saved
 * file as a task result. The constructor builds one FtpClientSession from the job properties. The
 * run method connects it, checks the local "path" directory, and then downloads either every plain
 * file of a remote directory or the single remote file named by "source.path". After connecting,
 * each error branch and the finally block call disconnect, so the session is closed on every exit
 * from run.
 */
package com.inet.taskplanner.ftp.job;

import com.inet.taskplanner.ftp.TaskPlannerFtpServerPlugin;
import com.inet.taskplanner.ftp.shared.FtpClientSession;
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
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.vfs2.FileNotFolderException;

/**
 * Allows downloads from an external FTP server via {@link FtpClientSession}.
 */
public class FtpDownloadJob extends Job
{

    /**
     * Holds the connector state between connect, the download calls and disconnect, so run must
     * connect before downloadRemoteFiles uses it.
     */
    private FtpClientSession session;

    private Map<String, String> properties;

    /**
     * Create a new job
     * 
     * @param definition {@link JobDefinition}
     */
    public FtpDownloadJob( JobDefinition definition )
    {
        super( definition.getCondition() );

        properties = definition.getProperties();

        session = new FtpClientSession( properties );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JobResultContainer run() throws TaskExecutionException
    {
        try
        {
            session.connect();
        }
        catch( Exception e )
        {
            // The session's disconnect swallows its own exceptions, so this call is harmless when
            // the connector was never created; the original error is then rethrown.
            session.disconnect();
            throw new TaskExecutionException( e );
        }
        setProgress( 0 );

        String location = ResultActionHelper.getNonEmptyProperty( properties, "source.path" );
        String target = ResultActionHelper.getNonEmptyProperty( properties, "path" );
        File targetFile = new File( target );

        // A missing target directory is created along with its parents, and a failure to create it
        // ends the run. An existing path is kept as it is but must then pass the directory check
        // below.
        if( !targetFile.exists() && !targetFile.mkdirs() )
        {
            session.disconnect();
            throw new TaskExecutionException(
                new IOException( "Could not create destination directory: " + targetFile.getAbsolutePath() ) );
        }
        if( !targetFile.isDirectory() )
        {
            session.disconnect();
            throw new TaskExecutionException( new FileNotFolderException( target ) );
        }

        try
        {
            List<Result> files = downloadRemoteFiles( location, targetFile );
            setProgress( 100 );

            return new ResultContainer( files );
        }
        catch( Exception e )
        {
            throw new TaskExecutionException( e );
        }
        finally
        {
            session.disconnect();
        }
    }

    private List<Result> downloadRemoteFiles( String remoteLocation, File target ) throws Exception
    {
        List<Result> results = new ArrayList<>();

        TaskPlannerFtpServerPlugin.LOGGER.debug( "Checking remote location '" + remoteLocation + "'" );
        // The server's answer decides whether the location is listed as a folder or fetched as one
        // file.
        boolean isDirectory = session.isDirectory( remoteLocation );
        TaskPlannerFtpServerPlugin.LOGGER
                .debug( "Location is directory: " + ( isDirectory ? "true" : "false" ) );

        if( isDirectory )
        {
            List<FTPFile> files = session.listFiles( remoteLocation );
            for( FTPFile file : files )
            {
                // Subdirectories and other non-file entries are skipped, so the download is not
                // recursive.
                if( !file.isFile() )
                    continue;
                session.download( target, remoteLocation, file.getName() );
                results.add( new LocalFileResult( new File( target, file.getName() ), false ) );
            }
        }
        else
        {
            // The remote path is split with the local path API: for "/in/data.csv" the parent is
            // "/in" and the name is "data.csv". A bare "data.csv" has no parent and "/" has no
            // name, so both are rejected below.
            Path remoteLocationPath = Paths.get( remoteLocation );
            Path remoteLocationName = remoteLocationPath.getFileName();
            Path remoteLocationParent = remoteLocationPath.getParent();
            if( remoteLocationName == null || remoteLocationParent == null )
            {
                throw new IllegalArgumentException(
                    "The given file path of the remote location could not be resolved." );
            }
            // On Windows the path API turns separators into backslashes, so they are turned back
            // into '/' before the session changes into the remote directory.
            session.download( target, remoteLocationParent.toString().replace( File.separatorChar, '/' ), remoteLocationName.toString() );
            File downloadedFile = new File( target, remoteLocationName.toString() );
            results.add( new LocalFileResult( downloadedFile, false ) );
        }

        return results;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean evaluateCondition( ConditionDefinition condition )
    {
        return false;
    }

}
