/*
 * Describes the shared connection settings for FTP, FTPS and SFTP tasks. It builds the form fields
 * with their visibility rules, validates the server, the ports and a relative path, and renders a
 * short summary. All methods are static and read the same property keys ("protocol", "server",
 * "portftp", "portftps", "portsftp", "anonymouslogin", "username", "password", "passive") that the
 * client session later reads to connect.
 */
package com.inet.taskplanner.ftp.shared;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;
import com.inet.taskplanner.ftp.TaskPlannerFtpServerPlugin;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.common.AbstractDefinition;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.FieldCondition.OP;
import com.inet.taskplanner.server.api.field.PasswordField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TextField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.provider.UriParser;

/**
 * Defines the fields of the FTP connection settings and also their
 * validation and summary.
 */
public class FtpActionDefinitions
{

    /**
     * Prepare fields properties for the FTP connection settings.
     *
     * @param id not used, may be null
     * @return the corresponding fields
     */
    public static List<Field> buildFields( @Nullable GUID id )
    {
        // The order of the additions at the end defines the form order: protocol, server, the
        // three port fields, passive mode, and then the credentials.
        List<Field> fields = new ArrayList<>();

        // The keys are what gets stored in "protocol". The session maps "ftps" to implicit TLS,
        // "ftpes" to explicit TLS, "sftp" to the SSH connector, and any other value to plain FTP.
        List<LocalizedKey> protocolChoices = new ArrayList<>();
        protocolChoices.add( new LocalizedKey( "ftp", "FTP" ) );
        protocolChoices.add( new LocalizedKey( "ftps", "FTPS (Implicit TLS)" ) );
        protocolChoices.add( new LocalizedKey( "ftpes", "FTPS (Explicit TLS)" ) );
        protocolChoices.add( new LocalizedKey( "sftp", "Secure FTP" ) );

        SelectField protocol = new SelectField( "protocol",
                                                TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.protocol" ),
                                                protocolChoices );
        // Plain FTP is preselected because it is the first choice.
        protocol.setValue( protocolChoices.get( 0 ).getKey() );

        final TextField server = new TextField( "server",
                                                TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.server" ) );

        final TextField portftp = new TextField( "portftp",
                                                 TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.portftp" ) );
        // The placeholders match the defaults used elsewhere when a port is left empty: 21 for FTP
        // and explicit TLS, 22 for SFTP, and 990 for implicit TLS.
        portftp.setPlaceholder( "21" );
        // This port field carries conditions for both "ftp" and "ftpes" because the session reads
        // portftp for both protocols.
        portftp.setConditions( new ArrayList<FieldCondition>()
        {{
            add( FieldCondition.visible( protocol, OP.equals, "ftp" ) );
            add( FieldCondition.visible( protocol, OP.equals, "ftpes" ) );
        }} );

        final TextField portsftp = new TextField( "portsftp",
                                                  TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.portsftp" ) );
        portsftp.setPlaceholder( "22" );
        portsftp.setConditions( new ArrayList<FieldCondition>()
        {{
            add( FieldCondition.visible( protocol, OP.equals, "sftp" ) );
        }} );

        final TextField portftps = new TextField( "portftps",
                                                  TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.portftps" ) );
        portftps.setPlaceholder( "990" );
        portftps.setConditions( new ArrayList<FieldCondition>()
        {{
            add( FieldCondition.visible( protocol, OP.equals, "ftps" ) );
        }} );

        // Anonymous login is offered only for plain FTP. The session likewise ignores
        // "anonymouslogin" for any other protocol and sends the stored credentials.
        final List<FieldCondition> onlyFtpConditions = new ArrayList<FieldCondition>()
        {{
            add( FieldCondition.visible( protocol, OP.equals, "ftp" ) );
        }};

        final BooleanField anonymousLogin = new BooleanField( "anonymouslogin", "",
                                                              TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.logontype" ) );
        anonymousLogin.setConditions( onlyFtpConditions );

        // Username and password share one condition list, which disables them while the anonymous
        // checkbox holds "true".
        final List<FieldCondition> noAnonymousConditions = new ArrayList<FieldCondition>()
        {{
            add( FieldCondition.disabled( anonymousLogin, OP.equals, "true" ) );
        }};

        final TextField username = new TextField( "username",
                                                  TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.username" ) );
        username.setConditions( noAnonymousConditions );
        final PasswordField password = new PasswordField( "password",
                                                          TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.password" ) );
        password.setConditions( noAnonymousConditions );

        final List<FieldCondition> passiveConditions = new ArrayList<FieldCondition>()
        {{
            // Passive mode is shown for every protocol except SFTP.
            add( FieldCondition.visible( protocol, OP.notequal, "sftp" ) );
        }};
        final BooleanField passive = new BooleanField( "passive", "",
                                                       TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.passiveconnection" ) );
        passive.setConditions( passiveConditions );

        fields.add( protocol );
        fields.add( server );
        fields.add( portftp );
        fields.add( portsftp );
        fields.add( portftps );
        fields.add( passive );

        fields.add( anonymousLogin );
        fields.add( username );
        fields.add( password );

        return fields;
    }

    /**
     * Validates the input data of the server fields:
     * <ul>
     * <li>Server URL (String)
     * <li>Port (int)
     * </ul>
     *
     * @param definition has the data to check
     * @param id not used, may be null
     * @throws ValidationException if validation failed
     */
    public static void validate( AbstractDefinition<?> definition, @Nullable GUID id ) throws ValidationException
    {
        Map<String, String> properties = definition.getProperties();

        String server = ResultActionHelper.getNonEmptyProperty( properties, "server" );

        // A whitespace-only server value is rejected with its own message before the encoding
        // check.
        if( server.trim().isEmpty() )
        {
            throw new ValidationException( TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.error.serverempty" ) );
        }

        // the server must be correctly URI encoded
        try
        {
            // The value is only checked for valid URI encoding; it is not resolved or contacted.
            UriParser.checkUriEncoding( server );
        }
        catch( FileSystemException e )
        {
            throw new ValidationException(
                TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.error.servererror" ) );
        }
        // All three port properties are checked whatever protocol is chosen. An empty one falls
        // back to its default, so an empty "portftps" is checked as "990" and passes.
        String port = ResultActionHelper.getNonEmptyProperty( properties, "portftp", "21" );
        validatePort( port );
        port = ResultActionHelper.getNonEmptyProperty( properties, "portftps", "990" );
        validatePort( port );
        port = ResultActionHelper.getNonEmptyProperty( properties, "portsftp", "22" );
        validatePort( port );
    }

    /**
     * Shared by the three port checks. A non-number and an out-of-range number produce different
     * messages.
     */
    private static void validatePort( String port ) throws ValidationException
    {
        try
        {
            int p = Integer.parseInt( port );
            // Valid ports are 1 to 65535. "0" and "70000" fail with the range message, while "abc"
            // or "99999999999" (beyond int) fail parsing and get the invalid message.
            if( p < 1 || p > 65535 )
            {
                throw new ValidationException( TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.error.portrange" ) );
            }
        }
        catch( NumberFormatException e )
        {
            throw new ValidationException( TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.error.portinvalid" ) );
        }
    }

    /**
     * Checks a service relative path, which means the server URl and the given
     * relative path would be connected and checked.
     *
     * @param definition to have the data to check
     * @param propertyName the property that holds the path of the resource relative to the server URL
     * @throws ValidationException if path is not valid
     */
    public static void validatePath( AbstractDefinition<?> definition, String propertyName ) throws ValidationException
    {
        // An empty or whitespace-only value is not checked.
        Map<String, String> properties = definition.getProperties();
        String path = ResultActionHelper.getNonEmptyProperty( properties, propertyName );
        if( !path.trim().isEmpty() )
        {
            StringBuilder sb = new StringBuilder();
            String server = ResultActionHelper.getNonEmptyProperty( properties, "server" );
            sb.append( ResultActionHelper.getNonEmptyProperty( properties, "protocol", "ftp" ) );
            sb.append( "://" ).append( server ).append( "/" );

            sb.append( path );
            try
            {
                UriParser.checkUriEncoding( sb.toString() );
            }
            catch( FileSystemException e )
            {
                throw new ValidationException(
                    TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.error.patherror" ) );
            }
        }
    }

    /**
     * Gets the {@link SummaryInfo} for the action of this definition.
     * Which in this case are
     * <br>- Protocol
     * <br>- Server
     * <br>- Port
     * <br>- Username
     * 
     * @param definition of the action or job
     * @return SummaryInfo inline information for the detail summary
     */
    public static SummaryInfo getSummary( AbstractDefinition<?> definition )
    {
        List<SummaryEntry> summaryEntries = new ArrayList<>();
        Map<String, String> properties = definition.getProperties();
        String protocol = ResultActionHelper.getNonEmptyProperty( properties, "protocol", "ftp" );
        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append( protocol ).append( "://" ).append( ResultActionHelper.getNonEmptyProperty( properties, "server", "" ) ).append( ":" );
        switch( protocol )
        {
            case "sftp":
                sbUrl.append( ResultActionHelper.getNonEmptyProperty( properties, "portsftp", "22" ) );
                break;
            case "ftps":
                sbUrl.append( ResultActionHelper.getNonEmptyProperty( properties, "portftps", "990" ) );
                break;
            case "ftpes":
                sbUrl.append( ResultActionHelper.getNonEmptyProperty( properties, "portftp", "21" ) );
                break;
            case "ftp":
                sbUrl.append( ResultActionHelper.getNonEmptyProperty( properties, "portftp", "21" ) );
                break;
            default:
                break;
        }
        summaryEntries.add( new SummaryEntry( TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.url" ),
                                              sbUrl.toString() ) );
        // With anonymous login the localized anonymous label is shown instead of a username.
        if( ResultActionHelper.getNonEmptyProperty( properties, "anonymouslogin" ).equalsIgnoreCase( "true" ) )
        {
            summaryEntries.add( new SummaryEntry( TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.username" ),
                                                  TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.username.anonymous" ) ) );
        }
        else
        {
            // The password is never included in the summary.
            summaryEntries.add( new SummaryEntry( TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.username" ),
                                                  ResultActionHelper.getNonEmptyProperty( properties, "username" ) ) );
        }
        return new SummaryInfo( summaryEntries );
    }

}
