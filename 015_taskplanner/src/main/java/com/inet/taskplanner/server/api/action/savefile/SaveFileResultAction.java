/*
 * Saves each FILE result of a job through the SaveFileService chosen for the destination, then
 * prunes old copies beside it. The constructor settles the filename format and turns the retention
 * in days into an absolute cutoff time once, so every file handled by this instance shares that
 * cutoff. handle walks containers and their files in order, updating progress after each file, and
 * returns early once stopRequested has been set.
 */
package com.inet.taskplanner.server.api.action.savefile;

import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.io.InputStream;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * {@link ResultAction} to save the file results
 */
public class SaveFileResultAction extends ResultAction
{

    private String destination;

    private String filenameFormat;

    /**
     * Written by stopRequested() and read inside the handle loop, which may run on another thread,
     * hence volatile.
     */
    private volatile boolean stopRequested;

    /**
     * Epoch-millisecond cutoff handed to deleteOldFiles; it stays 0, meaning no pruning, when
     * deleteDays is missing, non-numeric or negative.
     */
    private long deleteOlderThan;

    /**
     * Creates a new {@link SaveFileResultAction}
     *
     * @param destination the destination
     * @param filenameFormat the format for the file name
     * @param deleteDays the number of days old files will be kept in the destination directory
     */
    public SaveFileResultAction( @Nonnull String destination, String filenameFormat, String deleteDays )
    {
        super();
        this.destination = destination;
        // A missing or empty format falls back to the same default that the factory puts into its
        // form field.
        if( filenameFormat == null || filenameFormat.isEmpty() )
        {
            filenameFormat = "[filename] [date] [time]";
        }
        this.filenameFormat = ResultActionHelper.normalize( filenameFormat );

        try
        {
            int deleteDaysInt = Integer.valueOf( deleteDays );
            if( deleteDaysInt >= 0 )
            {
                // Half a day is added: for 7 days, 7.5 * 86,400,000 = 648,000,000 ms before
                // construction; even 0 days gives a nonzero cutoff of 12 hours ago.
                long daysInMillis = (long)( ( deleteDaysInt + 0.5 ) * 24 * 60 * 60 * 1000 ); // number of days + small buffer
                deleteOlderThan = System.currentTimeMillis() - daysInMillis;
            }
        }
        catch( Throwable t )
        {
            // no delete if value is invalid
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handle( List<JobResultContainer> resultContainers ) throws TaskExecutionException
    {
        setProgress( 0 );
        for( int resultContainerIndex = 0; resultContainerIndex < resultContainers.size(); resultContainerIndex++ )
        {

            int progress = 100 * ( resultContainerIndex + 1 ) / resultContainers.size();

            JobResultContainer resultContainer = resultContainers.get( resultContainerIndex );

            // handle the files
            List<Result> fileResults = resultContainer.getResults( ResultFlavor.FILE );
            for( int resultIndex = 0; resultIndex < fileResults.size(); resultIndex++ )
            {
                // Checked before each file, so a stop can leave a container partly saved and
                // progress below 100.
                if( stopRequested )
                {
                    return;
                }
                // handle file
                FileResult result = (FileResult)fileResults.get( resultIndex );
                String filename = result.getFileName();
                // The service is looked up for every file; a null lookup fails the whole action
                // with FileCannotBeWritten.
                SaveFileService fileService = SaveFileService.getServiceFor( destination );

                if( fileService != null )
                {
                    try (InputStream fileContent = result.getFileContent())
                    {
                        // Failures while opening, copying or closing the content are wrapped as
                        // FileCannotBeWritten and end the action.
                        fileService.saveFile( filename, filenameFormat, destination, fileContent, resultContainer.getMetaProperties() );
                    }
                    catch( Exception e )
                    {
                        throw new TaskExecutionException( e, TaskPlannerCodes.FileCannotBeWritten );
                    }

                    try
                    {
                        // Pruning runs after every saved file, not once per run, and builds its
                        // match pattern from this file's original name.
                        fileService.deleteOldFiles( filename, filenameFormat, destination, deleteOlderThan );
                    }
                    catch( Exception e )
                    {
                        throw new TaskExecutionException( e, TaskPlannerCodes.OldFilesCannotBeDeleted );
                    }
                }
                else
                {
                    throw new TaskExecutionException( new RuntimeException( TaskPlannerServerPlugin.MSG.getMsg( "result.savefile.error.cannotwritetodir" ) ),
                                                      TaskPlannerCodes.FileCannotBeWritten );
                }

                // With 2 containers and 3 files in the second, after its second file this gives
                // (100*1 + 200/3)/2 = (100 + 66)/2 = 83 with integer division.
                setProgress( ( 100 * resultContainerIndex + 100 * ( resultIndex + 1 ) / fileResults.size() ) / resultContainers.size() );
            }
            setProgress( progress );
        }
        setProgress( 100 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopRequested()
    {
        stopRequested = true;
    }
}
