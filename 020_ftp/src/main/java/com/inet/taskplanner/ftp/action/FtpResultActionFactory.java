/*
 * Describes the FTP upload result action "result.ftp" to the task planner: its form fields,
 * validation, summary and action creation. Each framework override delegates to a helper:
 * getInformation to createInfo, validate to checkDefinition, createInstanceFrom to createAction,
 * and getSummary to buildSummary. FtpResultDefinition supplies the connection fields, their checks
 * and the base summary, and this class appends the remote folder and the filename format.
 */
package com.inet.taskplanner.ftp.action;

import com.inet.id.GUID;
import com.inet.taskplanner.ftp.TaskPlannerFtpServerPlugin;
import com.inet.taskplanner.ftp.shared.FtpResultDefinition;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.FilenameField;
import com.inet.taskplanner.server.api.field.GroupField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class that provides everything needed for the definition of an action in the server
 */
public class FtpResultActionFactory extends ResultActionFactory<FtpResultAction>
{

    /**
     * Create a new factory.
     */
    public FtpResultActionFactory()
    {
        // This name must match the one FtpResultActionBuilder.create puts into its definitions, so
        // that built definitions resolve to this factory.
        super("result.ftp");
    }

    @Override
    public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition def )
    {
        // Only file results are accepted, which matches the cast to FileResult in FtpResultAction.
        return Arrays.asList(ResultFlavor.FILE);
    }

    public ResultActionInfo createInfo( @Nullable GUID currentUserGuid )
    {
        URL iconUrl = getClass().getResource("/com/inet/taskplanner/ftp/taskplanner.ftp.png");
        // Starts from the shared connection fields, which are built for the current user, then
        // appends the destination group, the remote folder and the filename format.
        List fields = FtpResultDefinition.buildFields(currentUserGuid);
        List<String> summaryFields = Arrays.asList("filename", "date", "time");

        fields.add(new GroupField("destinationLabel", //
                                  TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.job.download.destinationLabel")));
        fields.add(new TextField("path", TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.path")));

        FilenameField filenameFormat = new FilenameField("filenameformat",
                                                         TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.filenameformat"));
        // The default "[filename] [date] [time]" is also the fallback passed in buildSummary, so
        // the two strings must change together.
        filenameFormat.setValue("[filename] [date] [time]");
        fields.add(filenameFormat);

        return new ResultActionInfo(getExtensionName(), //
                                    TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.name"), //
                                    TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.description"), //
                                    iconUrl, //
                                    "taskplanner.action.ftp", //
                                    fields, //
                                    summaryFields);
    }

    protected void checkDefinition( @Nonnull ResultActionDefinition def,
                                    @Nullable GUID currentUserGuid ) throws ValidationException
    {
        // Connection settings are checked first, then the remote "path" property. The filename
        // format must be non-null and hold more than whitespace, so "  " is rejected.
        FtpResultDefinition.validate(def, currentUserGuid);
        FtpResultDefinition.validatePath(def, "path");
        String filenameFormat = def.getProperty("filenameformat");
        if( filenameFormat == null || filenameFormat.trim().isEmpty() )
        {
            throw new ValidationException(TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.error.nofilenameformat"));
        }
    }

    protected FtpResultAction createAction( @Nonnull ResultActionDefinition def,
                                            @Nullable GUID currentUserGuid )
    {

        // The user GUID is not used; the action receives only the definition.
        return new FtpResultAction(def);
    }

    public SummaryInfo buildSummary( @Nonnull ResultActionDefinition def )
    {
        SummaryInfo summary = FtpResultDefinition.getSummary(def);
        Map<String, String> props = def.getProperties();
        // The path entry is added only when the helper returns a non-empty value. The format entry
        // is requested with the form default as its fallback value.
        if( ResultActionHelper.getNonEmptyProperty(props, "path").length() > 0 )
        {
            summary.getEntries().add(new SummaryEntry(TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.path"),
                                                      ResultActionHelper.getNonEmptyProperty(props, "path")));
        }
        if( ResultActionHelper.getNonEmptyProperty(props, "filenameformat", "[filename] [date] [time]").length() > 0 )
        {
            summary.getEntries().add(new SummaryEntry(TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.filenameformat.summary"),
                                                      ResultActionHelper.getNonEmptyProperty(props, "filenameformat",
                                                                          "[filename] [date] [time]")));
        }
        return summary;
    }

    @Override
    public SummaryInfo getSummary( @Nonnull ResultActionDefinition definition )
    {
        return buildSummary(definition);
    }

    @Override
    protected FtpResultAction createInstanceFrom( @Nonnull ResultActionDefinition definition, @Nullable GUID guid )
    {
        return createAction(definition, guid);
    }

    @Override
    protected void validate( @Nonnull ResultActionDefinition definition, @Nullable GUID guid ) throws ValidationException
    {
        checkDefinition(definition, guid);
    }

    @Override
    public ResultActionInfo getInformation( @Nullable GUID guid )
    {
        return createInfo(guid);
    }

}
