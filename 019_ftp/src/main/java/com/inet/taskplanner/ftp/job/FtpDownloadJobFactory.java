/*
 * Describes, validates and creates the FTP download job under the extension name job.ftpdownload.
 * getInformation builds the settings form from the shared FTP fields plus a source path text field
 * and a local destination folder field. validate checks the shared settings, requires a source
 * path, and requires a non-blank destination that java.nio accepts as a path; createInstanceFrom
 * then wraps the definition in a FtpDownloadJob. getSummary lists the shared FTP entries plus each
 * path that is set, and isAvailable depends on the configuration permission. The property keys
 * source.path and path must match the ones FtpDownloadJob.run reads.
 */
package com.inet.taskplanner.ftp.job;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.ftp.TaskPlannerFtpServerPlugin;
import com.inet.taskplanner.ftp.shared.FtpSettingsHelper;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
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
 * Job factory to use FTP to download files from an external server into a
 * local directory.
 */
public class FtpDownloadJobFactory extends JobFactory<FtpDownloadJob>
{
    public FtpDownloadJobFactory()
    {
        super( "job.ftpdownload" );
    }


    @Override
    public List<ResultFlavor> getResultFlavors( JobDefinition definition )
    {
        // Every downloaded file is reported as a FILE result, matching the LocalFileResult entries
        // that FtpDownloadJob.run returns.
        return Arrays.asList( ResultFlavor.FILE );
    }

    @Override
    protected void validateCondition( @Nonnull JobDefinition definition ) throws ValidationException
    {
        // Conditions are not validated for this job
    }

    @Override
    public JobInfo getInformation( @Nullable GUID id )
    {
        // getResource returns null if the icon is not on the classpath.
        URL imageLoc = this.getClass().getResource( "/com/inet/taskplanner/ftp/taskplanner.ftp.down.png" );

        // The list returned by the shared helper must accept add, because the two path fields are
        // appended to it.
        List<Field> components = FtpSettingsHelper.getFields( id );
        components.add( new TextField( "source.path", TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.job.download.srcPath" ) ) );
        // Here path names a local folder, which FtpDownloadJob opens as a java.io.File and creates
        // if it is missing.
        components.add( new FolderField( "path", TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.path" ) ) );

        // The display name reuses the result handler's name key; only the description key is
        // specific to the download job.
        return new JobInfo( getExtensionName(), TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.name" ),
                TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.job.download.description" ), imageLoc, "taskplanner.job.ftp", components );
    }

    @Override
    protected void validate( @Nonnull JobDefinition definition, @Nullable GUID id ) throws ValidationException
    {
        // Shared connection settings are checked first, so their errors are reported before any
        // path error.
        FtpSettingsHelper.validate( definition, id );
        FtpSettingsHelper.validateNonEmpty( definition, "source.path" );

        // Null, empty or whitespace-only destinations are rejected before the syntax check.
        String destination = definition.getProperty( "path" );
        if( destination == null || destination.trim().isEmpty() )
        {
            throw new ValidationException( TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.job.filesystem.error.nodir" ) );
        }

        try
        {
            // Only the syntax is checked. Paths.get throws InvalidPathException for strings the
            // platform cannot parse, e.g. one containing a NUL character, but the folder need not
            // exist, since run creates it.
            Paths.get( destination );
        }
        catch( InvalidPathException ex )
        {
            throw new ValidationException( TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.job.filesystem.error.isnodir" ) );
        }
    }

    @Override
    protected FtpDownloadJob createInstanceFrom( @Nonnull JobDefinition definition, GUID id )
    {
        return new FtpDownloadJob( definition );
    }

    @Override
    public JobSummaryInfo getSummary( @Nonnull JobDefinition definition )
    {

        // Entries are added only for non-empty values, so an unset path leaves no blank row.
        SummaryInfo summary = FtpSettingsHelper.getSummary( definition );
        Map<String, String> properties = definition.getProperties();
        if( ResultActionHelper.getNonEmptyProperty( properties, "source.path" ).length() > 0 )
        {
            summary.getEntries().add( new SummaryEntry( TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.job.download.srcPath" ), ResultActionHelper.getNonEmptyProperty( properties, "source.path" ) ) );
        }
        if( ResultActionHelper.getNonEmptyProperty( properties, "path" ).length() > 0 )
        {
            summary.getEntries().add( new SummaryEntry( TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.path" ), ResultActionHelper.getNonEmptyProperty( properties, "path" ) ) );
        }

        // Only the collected entries are carried over; the second argument is passed as null.
        return new JobSummaryInfo( summary.getEntries(), null );
    }

    @Override
    public boolean isAvailable()
    {
        // The configuration permission is looked up by name or created, and availability rests
        // only on this access check.
        return SystemPermissionChecker.checkAccess( Permission.valueOfExistingOrCreate( "configuration" ) );
    }

}
