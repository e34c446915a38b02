package com.inet.taskplanner.server.api.action.savefile;

import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.TaskPlannerServerPlugin;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.taskplanner.server.api.fileservice.FileServiceForTaskPlanner;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.io.InputStream;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * This class save the {@link Result} via {@link FileServiceForTaskPlanner file services} to a directory.
 *
 */
public class SaveFileResultAction extends ResultAction
{
	private String destination;

	private String filenameFormat;

	private volatile boolean stopped;

	private long deleteBeforeTime;

	/**
	 * Creates a new {@link SaveFileResultAction} with a destination directory, a filename format and the days for
	 * deletion.
	 * 
	 * @param destination the destination directory, resolved via {@link FileServiceForTaskPlanner}.
	 * @param filenameFormat a format how the file should be named. If empty, "[filename] [date] [time]" is used.
	 * @param deleteDays the number of days after which old saved files in the {@link #destination} should be deleted
	 *            via {@link FileServiceForTaskPlanner}. Half a day is added to the given number. If the parameter is
	 *            not a non-negative integer, no deletion time is set.
	 */
	public SaveFileResultAction( @Nonnull String destination, String filenameFormat, String deleteDays )
	{
		this.destination = destination;

		if( filenameFormat == null || filenameFormat.isEmpty() )
			filenameFormat = "[filename] [date] [time]";

		this.filenameFormat = ResultActionHelper.normalize( filenameFormat );
		try
		{
			// The older files and folders should be deleted
			int fromDays = Integer.valueOf( deleteDays );
			if( fromDays >= 0 )
			{
				// add half a day to the given number of days
				double days = fromDays + 0.5;

				double mseconds = days * 24 * 60 * 60 * 1000;
				this.deleteBeforeTime = System.currentTimeMillis() - ( long )mseconds;
			}
		}
		catch( Throwable ex )
		{
			// missing or invalid number: no deletion time is set
		}
	}

	@Override
	protected void handle( List<JobResultContainer> containers ) throws TaskExecutionException
	{
		setProgress( 0 );
		for( int i = 0; i < containers.size(); i++ )
		{
			int currentContainerProgress = ( ( 100 * ( i + 1 ) ) / containers.size() );
			JobResultContainer jobResultContainer = containers.get( i );
			List<Result> list = jobResultContainer.getResults( ResultFlavor.FILE );
			for( int ii = 0; ii < list.size(); ii++ )
			{
				if( stopped )
				{
					return;
				}
				Result result = list.get( ii );
				String fileName = ( ( FileResult )result ).getFileName();

				// Get first the service for the destination
				FileServiceForTaskPlanner service = FileServiceForTaskPlanner.getServiceFor( destination );

				// Check first if it is allowed to write to the given directory or not
				if( service == null || !SystemPermissionChecker.checkAccess( service.getRequiredPermission() ) )
				{
					throw new TaskExecutionException( new RuntimeException( TaskPlannerServerPlugin.MSG.getMsg( "result.savefile.error.cannotwritetodir" ) ), TaskPlannerCodes.FileCannotBeWritten );
				}

				// try to save the file
				try( InputStream inputStream = ( ( FileResult )result ).getFileContent() )
				{
					service.saveFile( fileName, filenameFormat, destination, inputStream, jobResultContainer.getMetaProperties() );
				}
				catch( Exception e1 )
				{
					throw new TaskExecutionException( e1, TaskPlannerCodes.FileCannotBeWritten );
				}

				// try to delete old files from the destination
				try
				{
					service.deleteOldFiles( fileName, filenameFormat, destination, deleteBeforeTime );
				}
				catch( Exception e1 )
				{
					throw new TaskExecutionException( e1, TaskPlannerCodes.OldFilesCannotBeDeleted );
				}

				setProgress( ( 100 * i + ( 100 * ( ii + 1 ) ) / list.size() ) / containers.size() );
			}
			setProgress( currentContainerProgress );
		}
		setProgress( 100 );
	}

	@Override
	public void stopRequested()
	{
		stopped = true;
	}

}
