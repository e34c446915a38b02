/*
 * Uploads file results to an FTP server using an FtpTransferTask built from the action
 * definition's properties. Each handle call connects once and walks every container in order,
 * uploading each of its FILE-flavored results while updating the progress value. The connection is
 * disconnected on every exit path: a finished run, a stop request, or a failed connect or upload.
 * Failures are rethrown as TaskExecutionException, so the job fails. stopRequested forwards to the
 * transfer task, which the loop polls before each file, so a stop takes effect between uploads
 * rather than during one.
 */
package com.inet.taskplanner.ftp.action;

import com.inet.taskplanner.ftp.shared.FtpTransferTask;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.util.List;

/**
 * Upload the {@link FileResult} to an FTP server. Is the upload not successful the job fails.
 */
public class FtpUploadAction extends ResultAction
{
    private FtpTransferTask connection;

    /**
     * @param action the definition with the connection properties
     */
    public FtpUploadAction( ResultActionDefinition action )
    {
        connection = new FtpTransferTask( action.getProperties() );
    }

    @Override
    public void handle( List<JobResultContainer> results ) throws TaskExecutionException
    {
        try
        {
            // Establish the connection.
            connection.connect();
        }
        catch( Exception e )
        {
            // Releases whatever the failed connect attempt left open before the error is wrapped
            // and rethrown.
            connection.disconnect();
            throw new TaskExecutionException( e );
        }

        setProgress( 0 );

        // Now upload each FileResult.
        for( int i = 0; i < results.size(); ++i )
        {
            // Progress at the end of container i uses integer division; with 3 containers it
            // reaches 33, 66 and 100.
            int progress = ((100 * (i + 1)) / results.size());
            JobResultContainer container = results.get( i );

            List<Result> fileResults = container.getResults( ResultFlavor.FILE );
            for( int j = 0; j < fileResults.size(); j++ )
            {
                // Checked before every file, so a stop ends the run without an exception and
                // without the final progress of 100.
                if( connection.isStopRequested() )
                {
                    // just exit
                    connection.disconnect();
                    return;
                }
                Result result = fileResults.get( j );

                String filename = ((FileResult) result).getFileName();
                try
                {
                    connection.upload( ((FileResult) result).getFileContent(), filename );
                }
                catch( Exception e )
                {
                    connection.disconnect();
                    throw new TaskExecutionException( e );
                }

                // Per-file progress assumes every container holds as many files as the current
                // one; with 2 containers of 4 files, i=0 and j=1 give 200/8 = 25. An empty
                // container skips this loop, so no division by zero happens here.
                setProgress( (100 * (i * fileResults.size() + j + 1)) / (results.size() * fileResults.size()) );
            }
            setProgress( progress );
        }

        connection.disconnect();
        setProgress( 100 );
    }

    @Override
    public void stopRequested()
    {
        connection.stopRequested();
    }
}
