package com.inet.taskplanner.ftp.action;

import com.inet.id.GUID;
import com.inet.taskplanner.ftp.TaskPlannerFtpServerPlugin;
import com.inet.taskplanner.ftp.shared.FtpSettingsHelper;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Result action factory to use FTP to transfer result files to an external
 * server.
 */
public class FtpResultActionFactory extends ResultActionFactory<FtpResultAction>
{

    /**
     * Creates a new instance of this action factory.
     */
    public FtpResultActionFactory()
    {
        // This is the extension name later returned by getExtensionName().
        super( "result.ftp" );
    }

    /**
     * Tells, which result formats are supported by this extension.
     *
     * @param definition the definition for which the supported flavor shall be fetched.
     * @return list of {@link ResultFlavor flavor}.
     */
    @Override
    public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition )
    {
        // Only file results are offered to this action, which is what makes the FileResult cast in
        // FtpResultAction hold.
        return Arrays.asList( ResultFlavor.FILE );
    }

    /**
     * Gets the information object for an extension. This object completely describes the extension.
     *
     * @param id {@link GUID} used to validate the request or null if no identification is available.
     * @return all information for an extension.
     */
    @Override
    public ResultActionInfo getInformation( @Nullable GUID id )
    {
        URL imageLoc = this.getClass().getResource( "/com/inet/taskplanner/ftp/taskplanner.ftp.png" );

        // The shared connection fields come first. The returned list must be modifiable, because
        // path and filename format are appended to it.
        List<Field> components = FtpSettingsHelper.getFields( id );
        // Placeholder names available to the filename format.
        List<String> columnNames = Arrays.asList( "filename", "date", "time" );

        components.add( new TextField( "path", TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.path" ) ) );
        TextField filenameFormat = new TextField( "filenameformat", TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.filenameformat" ) );
        // This default matches the fallback used in getSummary, so an unset format is summarized
        // with the same text the form shows.
        filenameFormat.setValue( "[filename] [date] [time]" );
        components.add( filenameFormat );

        return new ResultActionInfo( getExtensionName(), TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.name" ),
                TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.description" ), imageLoc, "taskplanner.action.ftp", components, columnNames );
    }

    /**
     * Validates the given definition.
     *
     * @param definition the definition that has to be validated
     * @param id {@link GUID} used to validate the request or null if no identification is available.
     * @throws ValidationException to report any issue
     */
    @Override
    protected void validate( ResultActionDefinition definition, @Nullable GUID id ) throws ValidationException
    {
        // Validates all shared elements
        FtpSettingsHelper.validate( definition, id );

        // The remote path must be set. The filename format below is also required, and a value of
        // only whitespace counts as missing.
        FtpSettingsHelper.validateNonEmpty( definition, "path" );

        // Validate the filenameformat
        String filenameformat = definition.getProperty( "filenameformat" );
        if( filenameformat == null || filenameformat.trim().isEmpty() )
        {
            throw new ValidationException( new String[]{ TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.error.nofilenameformat" ) } );
        }
    }

    @Override
    protected FtpResultAction createInstanceFrom( ResultActionDefinition definition, GUID id )
    {
        return new FtpResultAction( definition );
    }

    @Override
    public SummaryInfo getSummary( ResultActionDefinition definition )
    {
        SummaryInfo summary = FtpSettingsHelper.getSummary( definition );
        Map<String, String> properties = definition.getProperties();
        // A path is listed only when it is non-empty, so the summary never shows a blank entry.
        if( ResultActionHelper.getNonEmptyProperty( properties, "path" ).length() > 0 )
        {
            summary.getEntries().add( new SummaryEntry( TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.path" ), ResultActionHelper.getNonEmptyProperty( properties, "path" ) ) );
        }
        // An unset format falls back to the same default that getInformation pre-fills.
        if( ResultActionHelper.getNonEmptyProperty( properties, "filenameformat", "[filename] [date] [time]" ).length() > 0 )
        {
            summary.getEntries().add( new SummaryEntry( TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.filenameformat.summary" ), ResultActionHelper.getNonEmptyProperty( properties, "filenameformat", "[filename] [date] [time]" ) ) );
        }
        return summary;
    }
}
