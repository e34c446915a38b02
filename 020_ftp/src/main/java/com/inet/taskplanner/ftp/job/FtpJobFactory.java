/*
 * Describes the FTP download job "job.ftpdownload": its form fields, validation, summary,
 * availability and job creation. Each framework override delegates to a helper: getInformation to
 * createJobInfo, validate to checkDefinition, createInstanceFrom to createJob, and getSummary to
 * buildSummary. FtpResultDefinition supplies the shared connection fields, checks and base
 * summary. The "source.path" property names the remote location and "path" names the local
 * destination, and FtpDownloadJob reads both.
 */
package com.inet.taskplanner.ftp.job;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.ftp.TaskPlannerFtpServerPlugin;
import com.inet.taskplanner.ftp.shared.FtpResultDefinition;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.FolderField;
import com.inet.taskplanner.server.api.field.GroupField;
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
import javax.annotation.SuppressFBWarnings;

/**
 * Factory for FTP download task
 *
 */
public class FtpJobFactory extends JobFactory<FtpDownloadJob>
{

    /**
     * Create a new factory.
     */
    public FtpJobFactory()
    {
        super("job.ftpdownload");
    }

    @Override
    public List<ResultFlavor> getResultFlavors( JobDefinition def )
    {
        // Jobs of this type produce only file results, which FtpDownloadJob returns as
        // LocalFileResult objects.
        return Arrays.asList(ResultFlavor.FILE);
    }

    @Override
    protected void validateCondition( @Nonnull JobDefinition def ) throws ValidationException
    {
        // no condition needed
    }

    public JobInfo createJobInfo( @Nullable GUID currentUserGuid )
    {
        URL iconUrl = getClass().getResource("/com/inet/taskplanner/ftp/taskplanner.ftp.down.png");
        // Connection fields come first, followed by a source group with the remote path as free
        // text and the local destination as a folder field.
        List fields = FtpResultDefinition.buildFields(currentUserGuid);
        fields.add(new GroupField("sourceLabel", //
                                  TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.job.download.sourceLabel")));
        fields.add(new TextField("source.path", TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.job.download.srcPath")));

        fields.add(new FolderField("path", TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.path")));

        return new JobInfo(getExtensionName(), //
                           TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.name"), //
                           TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.job.download.description"), //
                           iconUrl, //
                           "taskplanner.job.ftp", //
                           fields);
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Only validation is performed here to make sure the path contains only valid characters.")
    protected void checkDefinition( @Nonnull JobDefinition def, @Nullable GUID currentUserGuid ) throws ValidationException
    {
        // Connection settings and the remote source path go through the shared checks. The local
        // path must be non-blank; for example, "  " fails with the nodir message.
        FtpResultDefinition.validate(def, currentUserGuid);
        FtpResultDefinition.validatePath(def, "source.path");
        String path = def.getProperty("path");
        if( path == null || path.trim().isEmpty() )
        {
            throw new ValidationException(TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.job.filesystem.error.nodir"));
        }
        // Paths.get only parses the text. It rejects characters the file system cannot represent,
        // but not a folder that does not exist yet, which the job creates at run time.
        try
        {
            Paths.get(path);
        }
        catch( InvalidPathException e )
        {
            throw new ValidationException(TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.job.filesystem.error.isnodir"));
        }
    }

    @Override
    public boolean isAvailable()
    {
        // The job type is offered only to callers that hold the configuration permission; the job
        // writes into the server's local file system.
        return SystemPermissionChecker.checkAccess(Permission.CONFIGURATION);
    }

    protected FtpDownloadJob createJob( @Nonnull JobDefinition def, @Nullable GUID currentUserGuid )
    {
        // As in the action factory, the user GUID is ignored and the job gets only the definition.
        return new FtpDownloadJob(def);
    }

    public JobSummaryInfo buildSummary( @Nonnull JobDefinition def )
    {
        SummaryInfo summary = FtpResultDefinition.getSummary(def);
        Map<String, String> props = def.getProperties();
        // Source and destination entries are added after the shared connection entries, and only
        // when their properties are non-empty.
        if( ResultActionHelper.getNonEmptyProperty(props, "source.path").length() > 0 )
        {
            summary.getEntries().add(new SummaryEntry(TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.job.download.srcPath"),
                                                      ResultActionHelper.getNonEmptyProperty(props, "source.path")));
        }
        if( ResultActionHelper.getNonEmptyProperty(props, "path").length() > 0 )
        {
            summary.getEntries().add(new SummaryEntry(TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.path"),
                                                      ResultActionHelper.getNonEmptyProperty(props, "path")));
        }
        return new JobSummaryInfo(summary.getEntries(), null);
    }

    @Override
    public JobSummaryInfo getSummary( @Nonnull JobDefinition definition )
    {
        return buildSummary(definition);
    }

    @Override
    protected FtpDownloadJob createInstanceFrom( @Nonnull JobDefinition definition, @Nullable GUID guid )
    {
        return createJob(definition, guid);
    }

    @Override
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Only validation is performed here to make sure the path contains only valid characters.")
    protected void validate( @Nonnull JobDefinition definition, @Nullable GUID guid ) throws ValidationException
    {
        checkDefinition(definition, guid);
    }

    @Override
    public JobInfo getInformation( @Nullable GUID guid )
    {
        return createJobInfo(guid);
    }

}
