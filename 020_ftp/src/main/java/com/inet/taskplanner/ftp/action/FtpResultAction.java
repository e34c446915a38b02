/*
 * Uploads every file result of the finished jobs to one remote server, over a single connection
 * opened at the start of handle. Each connect or upload failure disconnects before it is rethrown
 * as TaskExecutionException. A stop set through stopRequested is checked before every upload.
 */
package com.inet.taskplanner.ftp.action;

import com.inet.taskplanner.ftp.shared.FtpResultHandler;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.io.InputStream;
import java.util.List;

/**
 * Uploads files created by tasks in the TaskPlanner to the FTP server
 */
public class FtpResultAction extends ResultAction
{
    private FtpResultHandler connection;

    /**
     * Create a new upload action.
     *
     * @param definition The definition which contains the properties for the FTP connection.
     */
    public FtpResultAction( ResultActionDefinition definition )
    {
        connection = new FtpResultHandler(definition.getProperties());
    }

    @Override
    public void handle( List<JobResultContainer> containers ) throws TaskExecutionException
    {
        try
        {
            connection.connect();
        }
        catch( Exception e )
        {
            // Disconnect runs even when connect failed, so no part of the session outlives the
            // error.
            connection.disconnect();
            throw new TaskExecutionException(e);
        }
        setProgress(0);
        // Progress is split evenly across jobs. Example: with 2 containers and 4 files in the
        // first, after its second file the progress is (0 + 100*2/4)/2 = 25, and after that job
        // ends it is 100*1/2 = 50, all in integer division. A job with no file results jumps
        // straight to its share.
        for( int jobIndex = 0; jobIndex < containers.size(); jobIndex++ )
        {
            int jobPercent = 100 * (jobIndex + 1) / containers.size();
            JobResultContainer container = containers.get(jobIndex);
            List<Result> results = container.getResults(ResultFlavor.FILE);
            for( int resultIndex = 0; resultIndex < results.size(); resultIndex++ )
            {
                // A stop disconnects and returns without raising an error and without setting
                // progress to 100.
                if( connection.isStopped() )
                {
                    connection.disconnect();
                    return;
                }
                Result result = results.get(resultIndex);
                String fileName = ((FileResult)result).getFileName();
                // FILE-flavor results are cast to FileResult. Try-with-resources closes the stream
                // before the catch runs, and the job's meta properties go with each upload.
                try (InputStream is = ((FileResult)result).getFileContent())
                {
                    connection.upload(is, fileName, container.getMetaProperties());
                }
                catch( Exception e )
                {
                    connection.disconnect();
                    throw new TaskExecutionException(e);
                }
                setProgress((100 * jobIndex + 100 * (resultIndex + 1) / results.size()) / containers.size());
            }
            setProgress(jobPercent);
        }
        connection.disconnect();
        setProgress(100);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopRequested()
    {
        connection.stopRequested();
    }

}
