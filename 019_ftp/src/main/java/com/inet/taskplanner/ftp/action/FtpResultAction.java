/*
 * Uploads every FILE-flavored result from the finished job containers to the server set in the
 * action's properties, over one FtpClientHelper connection per handle call. handle connects first,
 * then walks the containers and their files in order and uploads each file through the helper.
 * Progress is spread evenly over the containers and, inside a container, over its files.
 * stopRequested forwards to the helper, and handle polls the helper's stop state before each file,
 * so a stop takes effect between uploads.
 */
package com.inet.taskplanner.ftp.action;

import com.inet.taskplanner.ftp.shared.FtpClientHelper;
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
 * The FTP result action
 */
public class FtpResultAction extends ResultAction
{
    /**
     * One helper per action instance, built from the definition's properties; connect, upload,
     * disconnect and the stop state all go through it.
     */
    private FtpClientHelper helper;

    /**
     * Creates a new instance of this result action.
     *
     * @param definition of the result action
     */
    public FtpResultAction( ResultActionDefinition definition )
    {
        helper = new FtpClientHelper( definition.getProperties() );
    }

    @Override
    public void handle( List<JobResultContainer> results ) throws TaskExecutionException
    {
        // A failed connect is wrapped in a TaskExecutionException, and no upload is attempted.
        try
        {
            helper.connect();
        }
        catch( Exception ex )
        {
            throw new TaskExecutionException( ex );
        }

        setProgress( 0 );
        for( int i = 0; i < results.size(); i++ )
        {
            // This is the upper progress bound for container i. With 4 containers, i=0 gives
            // 100*1/4 = 25 and i=3 gives 100.
            int containerProgress = 100 * (i + 1) / results.size();
            JobResultContainer jobResultContainer = results.get( i );
            // Only FILE results are uploaded. A container without files skips the inner loop and
            // only moves progress to its bound, so the division by fileResults.size() never sees
            // zero.
            List<Result> fileResults = jobResultContainer.getResults( ResultFlavor.FILE );
            for( int j = 0; j < fileResults.size(); j++ )
            {
                // A stop returns without setting 100, so progress stays where the last finished
                // file left it.
                if( helper.isStopped() )
                {
                    helper.disconnect();
                    return;
                }

                Result result = fileResults.get( j );
                // The cast requires every FILE-flavored result to be a FileResult; any other type
                // throws ClassCastException.
                String filename = ((FileResult)result).getFileName();
                // try-with-resources closes each content stream after its upload, whether or not
                // the upload succeeded.
                try( InputStream in = ((FileResult)result).getFileContent() )
                {
                    helper.upload( in, filename );
                }
                catch( Exception ex )
                {
                    // The disconnect at the end of handle is never reached from here, so the
                    // connection is closed before rethrowing.
                    helper.disconnect();
                    throw new TaskExecutionException( ex );
                }
                // Integer math, e.g. 3 containers: the second gives 100*2/3 = 66. With 4 files,
                // after its first file 33 + (66-33)*1/4 = 41.
                int overallProgress = 100 * i / results.size() + (containerProgress - 100 * i / results.size()) * (j + 1) / fileResults.size();
                setProgress( overallProgress );
            }

            // Make sure the progress bar visually at least reached the end of this container
            setProgress( containerProgress );
        }

        helper.disconnect();
        setProgress( 100 );
    }

    @Override
    public void stopRequested()
    {
        // Forwarded to the helper, whose isStopped is polled in handle before each file.
        helper.stopRequested();
    }
}
