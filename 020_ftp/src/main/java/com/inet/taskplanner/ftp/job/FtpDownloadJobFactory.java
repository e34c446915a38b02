/*
 * Describes, validates and creates jobs that download files from an FTP(S) or SFTP server,
 * registered under the extension name "job.ftpdownload". The form fields are the shared FTP fields
 * plus a remote source path and a local target folder. Validation checks the shared values, the
 * source path and the syntax of the target folder. The summary adds the two paths to the shared
 * summary. The un-prefixed methods (getInformation, validate, createInstanceFrom, getSummary) only
 * delegate to their job-prefixed versions, and the factory is offered only to users with the
 * configuration permission.
 */
package com.inet.taskplanner.ftp.job;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.ftp.TaskPlannerFtpServerPlugin;
import com.inet.taskplanner.ftp.shared.FtpTaskDefinition;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.FolderField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates jobs which download files from a FTP(S) or SFTP server. Only a job factory. Using {@link #createJobInstance(JobDefinition, GUID)}
 * we can create job instances.
 */
public class FtpDownloadJobFactory extends JobFactory<FtpDownloadJob>
{

    /**
     * Default constructor.
     */
    public FtpDownloadJobFactory()
    {
        // This name is what getExtensionName returns when the JobInfo is built.
        super( "job.ftpdownload" );
    }

    @Override
    public List<ResultFlavor> getResultFlavors( JobDefinition definition )
    {
        // A download job only ever produces file results, whatever the definition holds.
        return Arrays.asList( ResultFlavor.FILE );
    }

    /**
     * Evaluation of the {@link com.inet.taskplanner.server.api.job.ConditionDefinition} is not supported by the {@link FtpDownloadJob}
     */
    @Override
    protected void validateCondition( @Nonnull JobDefinition definition ) throws ValidationException
    {
    }

    public JobInfo getJobInformation( @Nullable GUID taskId )
    {
        URL resource = getClass().getResource( "/com/inet/taskplanner/ftp/taskplanner.ftp.down.png" );

        // The two path fields are added after the shared fields, so the list returned by
        // createFields must be modifiable.
        List fields = FtpTaskDefinition.createFields( taskId );
        fields.add( new TextField( "source.path", TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.job.download.srcPath" ) ) );
        fields.add( new FolderField( "path", TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.path" ) ) );

        return new JobInfo( getExtensionName(), TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.name" ), TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.job.download.description" ), resource, "taskplanner.job.ftp", fields );
    }

    protected void validateJob( @Nonnull JobDefinition definition, @Nullable GUID taskId ) throws ValidationException
    {
        // Check the basic values.
        FtpTaskDefinition.validate( definition, taskId );
        // The shared connection values are checked first, so a definition with several problems
        // reports those before any path error.
        FtpTaskDefinition.validatePath( definition, "source.path" );

        // Check the destination path.
        String path = definition.getProperty( "path" );
        // A missing target folder and one that contains only whitespace give the same "nodir"
        // error.
        if( path == null || path.trim().isEmpty() )
        {
            throw new ValidationException( TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.job.filesystem.error.nodir" ) );
        }
        else
        {
            try
            {
                // Only checks that the string parses as a path on this platform; the result is
                // discarded, and whether the folder exists is not checked here.
                Paths.get( path );
            }
            catch( InvalidPathException e )
            {
                throw new ValidationException( TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.job.filesystem.error.isnodir" ) );
            }
        }
    }

    /**
     * Creates the download job for the given definition.
     */
    protected FtpDownloadJob createJobInstance( @Nonnull JobDefinition job, GUID taskId )
    {
        // The task id is not used; the job is built from the definition alone.
        return new FtpDownloadJob( job );
    }

    public JobSummaryInfo getJobSummary( @Nonnull JobDefinition job )
    {
        SummaryInfo summary = FtpTaskDefinition.getSummary( job );
        Map<String, String> properties = job.getProperties();
        // Each path becomes a summary entry only when the helper returns a value of length greater
        // than zero, so unset paths leave no empty rows.
        if( ResultActionHelper.getNonEmptyProperty( properties, "source.path" ).length() > 0 )
        {
            summary.getEntries().add( new SummaryEntry( TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.job.download.srcPath" ), ResultActionHelper.getNonEmptyProperty( properties, "source.path" ) ) );
        }
        if( ResultActionHelper.getNonEmptyProperty( properties, "path" ).length() > 0 )
        {
            summary.getEntries().add( new SummaryEntry( TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.path" ), ResultActionHelper.getNonEmptyProperty( properties, "path" ) ) );
        }

        // Only the summary entries are passed on; the second argument is left null.
        return new JobSummaryInfo( summary.getEntries(), null );
    }

    @Override
    public boolean isAvailable()
    {
        // Looks up the "configuration" permission, creating it if it does not exist yet, and
        // checks it for the current user.
        return SystemPermissionChecker.checkAccess( Permission.valueOfExistingOrCreate( "configuration" ) );
    }

    public JobSummaryInfo getSummary( @Nonnull JobDefinition definition )
    {
        return getJobSummary( definition );
    }

    protected FtpDownloadJob createInstanceFrom( @Nonnull JobDefinition definition, GUID taskId )
    {
        return createJobInstance( definition, taskId );
    }

    protected void validate( @Nonnull JobDefinition definition, @Nullable GUID taskId ) throws ValidationException
    {
        validateJob( definition, taskId );
    }

    public JobInfo getInformation( @Nullable GUID taskId )
    {
        return getJobInformation( taskId );
    }
}
