/*
 * Downloads one remote file, or every plain file of a remote folder, into a local directory and
 * returns them as local file results. run connects, makes sure the destination directory exists,
 * delegates to collectFiles, and disconnects on every path that leaves after connecting.
 * collectFiles does the per-file transfers through the same FtpResultHandler.
 */
package com.inet.taskplanner.ftp.job;

import com.inet.taskplanner.ftp.shared.FtpResultHandler;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.job.ResultContainer;
import com.inet.taskplanner.server.api.result.LocalFileResult;
import com.inet.taskplanner.server.api.result.Result;

import com.inet.taskplanner.ftp.TaskPlannerFtpServerPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.SuppressFBWarnings;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.vfs2.FileNotFolderException;

/**
 * Task to download files from the FTP server
 */
public class FtpDownloadJob extends Job
{
    private FtpResultHandler connection;

    /**
     * This is the same map the handler was built from, so source.path and path are read from the
     * definition the connection uses.
     */
    private Map<String, String> properties;

    /**
     * @param jobDef the definition with the connection and path properties
     */
    public FtpDownloadJob( JobDefinition jobDef )
    {
        super(jobDef.getCondition());
        this.properties = jobDef.getProperties();
        this.connection = new FtpResultHandler(properties);
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Destination is verified to be a directory - or created as such.")
    @Override
    protected JobResultContainer run() throws TaskExecutionException
    {
        try
        {
            this.connection.connect();
        }
        catch( Exception e )
        {
            this.connection.disconnect();
            throw new TaskExecutionException(e);
        }

        setProgress(0);
        String src = ResultActionHelper.getNonEmptyProperty(properties, "source.path");
        String dest = ResultActionHelper.getNonEmptyProperty(properties, "path");
        File destination = new File(dest);

        // A missing destination is created along with its parent folders; if creation fails, the
        // IOException names the absolute path.
        if( !destination.exists() && !destination.mkdirs() )
        {
            this.connection.disconnect();
            throw new TaskExecutionException(new IOException("Could not create destination directory: " + destination.getAbsolutePath()));
        }

        // Catches an existing path that is a regular file, which passes the exists() test above.
        if( !destination.isDirectory() )
        {
            this.connection.disconnect();
            throw new TaskExecutionException(new FileNotFolderException(dest));
        }

        try
        {
            // Any failure in collectFiles, including a source path without a parent, is wrapped in
            // TaskExecutionException. The finally block disconnects on success and failure alike.
            List<Result> result = collectFiles(src, destination);

            setProgress(100);
            return new ResultContainer(result);
        }
        catch( Exception e )
        {
            throw new TaskExecutionException(e);
        }
        finally
        {
            this.connection.disconnect();
        }
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Destination is previously verified to be a directory. File names are derived from the FTP connection.")
    private List<Result> collectFiles( String source, File destination ) throws Exception
    {
        List<Result> result = new ArrayList<>();

        TaskPlannerFtpServerPlugin.LOGGER.debug("Checking remote location '" + source + "'");
        // The boolean from fileExists picks the branch: true lists the source as a folder, false
        // treats it as a single file path.
        boolean isDir = this.connection.fileExists(source);
        TaskPlannerFtpServerPlugin.LOGGER.debug("Location is directory: " + (isDir ? "true" : "false"));
        // download the file and add it as a result object
        if( isDir )
        {
            for( FTPFile file : this.connection.listFiles(source) )
            {
                // Entries for which FTPFile.isFile is false, such as subfolders, are skipped, so
                // the download does not descend into them.
                if( !file.isFile() )
                {
                    continue;
                }

                this.connection.download(destination, source, file.getName());

                // The result refers to the local copy under the same name passed to download.
                result.add(new LocalFileResult(new File(destination, file.getName()), false));
            }
        }
        else
        {
            // Splits the source into folder and name. For example, "/out/report.pdf" gives "/out"
            // and "report.pdf". A bare "report.pdf" has no parent and "/" has no name, and both
            // raise IllegalArgumentException. On Windows the parent is turned back to forward
            // slashes before the download.
            Path remotePath = Paths.get(source);
            Path fileName = remotePath.getFileName();
            Path parentPath = remotePath.getParent();
            if( fileName == null || parentPath == null )
            {
                throw new IllegalArgumentException("The given file path of the remote location could not be resolved.");
            }
            // download the file
            this.connection.download(destination, parentPath.toString().replace(File.separatorChar, '/'), fileName.toString());

            // add it as a result
            File downloadedFile = new File(destination, fileName.toString());
            result.add(new LocalFileResult(downloadedFile, false));
        }

        return result;
    }

    @Override
    protected boolean evaluateCondition( ConditionDefinition conditionDef )
    {
        // Returns false for every condition; the factory's validateCondition likewise accepts any
        // condition.
        return false;
    }

}
