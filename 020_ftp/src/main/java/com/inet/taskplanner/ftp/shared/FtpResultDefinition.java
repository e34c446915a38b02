/*
 * Defines the connection settings for FTP, FTPS (implicit and explicit TLS) and SFTP transfers:
 * the dialog fields, checks on the stored values, a display summary and the effective login type.
 * The PROPERTY_ constants tie the parts together. buildFields creates fields with those ids, and
 * validate, validatePath, getSummary and getLoginType read the same keys back from a definition's
 * property map, using default ports when a port is empty. getLoginType combines protocol, both
 * login selects and an older anonymous flag. validate uses its result to decide whether to
 * test-load a private key, which it decodes through FtpResultHandler.decryptPassword, as the
 * handler does when connecting. Every method is static and none keeps state between calls.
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
import com.inet.taskplanner.server.api.field.GroupField;
import com.inet.taskplanner.server.api.field.PasswordField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TextField;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.provider.UriParser;

/**
 * Definition class with properties (and also fields for dialog)
 */
public class FtpResultDefinition {

    /**
	 * It is used to identify validation type for ftp connection.
	 * Anonymous ftp login will use only 'ftp' protocol.
	 */
    public static enum LoginType {
        /**
         * Offered only in the plain FTP login list. FtpResultHandler.connect reads no user name or
         * password when this type meets the ftp protocol, and getSummary shows a fixed text in
         * place of a user name.
         */
        ANONYMOUS,
        /**
         * Preset value of both login selects, and the result getLoginType gives for FTPS and FTPES
         * whatever is stored.
         */
        USER_PASSWORD,
        /**
         * Offered only in the SFTP login list; when getLoginType yields it, validate test-loads
         * the stored key and the handler hands the key to the SFTP connector.
         */
        USER_KEYFILE;
    }

    // property "protocol":
    static final String PROPERTY_PROTOCOL = "protocol";

    // property "protocol" values:
    static final String FTPS = "ftps";

    /**
     * Explicit TLS shares the portftp property and its default 21 with plain FTP, in buildFields,
     * getSummary and the handler alike.
     */
    static final String FTPES = "ftpes";

    /**
     * Has its own port property with default 22, and it is the only protocol whose login type
     * comes from the secure login select.
     */
    static final String SFTP = "sftp";

    /**
     * Also the fallback protocol wherever the protocol property is empty: in getLoginType,
     * validatePath, getSummary and the handler's connect.
     */
    static final String FTP = "ftp";

    // property "server":
    static final String PROPERTY_SERVER = "server";

    // property "path":
    static final String PROPERTY_PATH = "path";

    // property "filenameformat":
    static final String PROPERTY_FILENAMEFORMAT = "filenameformat";

    // property "portftp", port for ftp and explicit ftps
    static final String PROPERTY_PORTFTP = "portftp";

    // port for ftp and explicit ftps
    static final String PROTOCOL_FTP_DEFAULT_PORT = "21";

    // property "portftps":
    static final String PROPERTY_PORTFTPS = "portftps";

    // port for implicit ftps
    static final String PROTOCOL_FTPS_DEFAULT_PORT = "990";

    // property "portsftp":
    static final String PROPERTY_PORTSFTP = "portsftp";

    // port for sftp
    static final String PROTOCOL_SFTP_DEFAULT_PORT = "22";

    // property "logintype"
    static final String PROPERTY_LOGINTYPE = "logintype";
    // when secure sftp is selected
    static final String PROPERTY_LOGINTYPE_SECURE = "logintype_secure";

    // property "username":
    static final String PROPERTY_USERNAME = "username";

    // property "password":
    static final String PROPERTY_PASSWORD = "password";

    // property "privatekey"
    static final String PROPERTY_PRIVATEKEY = "privatekey";

    // property "password"
    static final String PROPERTY_PRIVATEKEY_PASSWORD = "password";

    // property "passive":
    static final String PROPERTY_PASSIVE = "passive";

    // Fields ID's
    private static final String GROUP_SERVER = "serverLabel";

    /**
     * Ids of the two GroupField headings in buildFields; unlike the PROPERTY_ keys, no method here
     * reads them from a definition.
     */
    private static final String GROUP_AUTHENTICATION = "authenticationLabel";

    // property "anonymouslogin" is only used for old definitions and does not appear on UI
    private static final String PROPERTY_ANONYMOUS_LOGIN = "anonymouslogin";

    /**
     * Build the fields on the server
     *
     * @param id the GUID of this definition
     * @return the fields needed to configure this action
     */
    public static ArrayList<Field> buildFields( @Nullable GUID id ) {
        // Each LocalizedKey pairs the stored property value with a display label; these labels are
        // literal text, not looked up through MSG.
        ArrayList<LocalizedKey> protocols = new ArrayList<>(
                                                             Arrays.asList( new LocalizedKey( FTP, "FTP" ),
                                                                            new LocalizedKey( FTPS,
                                                                                              "FTPS (Implicit TLS)" ),
                                                                            new LocalizedKey( FTPES,
                                                                                              "FTPS (Explicit TLS)" ),
                                                                            new LocalizedKey( SFTP, "Secure FTP" ) ) );
        SelectField protocol = new SelectField( PROPERTY_PROTOCOL,
                                                TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.protocol" ),
                                                protocols );
        // The first entry, FTP, becomes the preset protocol of a new definition.
        protocol.setValue( protocols.get( 0 ).getKey() );

        TextField server = new TextField( PROPERTY_SERVER,
                                          TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.server" ) );

        // Serves both FTP and FTPES, so it carries one visibility condition per protocol value; an
        // empty entry later falls back to the same 21 shown as placeholder.
        TextField port = new TextField( PROPERTY_PORTFTP,
                                        TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.portftp" ) );
        port.setPlaceholder( PROTOCOL_FTP_DEFAULT_PORT );
        port.setConditions( Arrays.asList( FieldCondition.visible( protocol, FieldCondition.OP.equals, FTP ),
                                           FieldCondition.visible( protocol, FieldCondition.OP.equals, FTPES ) ) );

        // Implicit TLS keeps a separate port property, so its default 990 never overwrites the 21
        // that FTP and FTPES share.
        TextField portFTPS = new TextField( PROPERTY_PORTFTPS,
                                            TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.portftps" ) );
        portFTPS.setPlaceholder( PROTOCOL_FTPS_DEFAULT_PORT );
        portFTPS.setConditions( Arrays.asList( FieldCondition.visible( protocol, FieldCondition.OP.equals, FTPS ) ) );

        // SFTP port field, tied to the sftp value; an empty entry means 22 in validate, getSummary
        // and the handler.
        TextField portSFTP = new TextField( PROPERTY_PORTSFTP,
                                            TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.portsftp" ) );
        portSFTP.setPlaceholder( PROTOCOL_SFTP_DEFAULT_PORT );
        portSFTP.setConditions( Arrays.asList( FieldCondition.visible( protocol, FieldCondition.OP.equals, SFTP ) ) );

        // normal server login
        ArrayList<LocalizedKey> loginTypes = new ArrayList<>( Arrays.asList( new LocalizedKey(
                                                                                               LoginType.ANONYMOUS.toString(),
                                                                                               TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.logontype.anonymous" ) ),
                                                                             new LocalizedKey(
                                                                                               LoginType.USER_PASSWORD.toString(),
                                                                                               TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.logontype.userpassword" ) ) ) );
        // The plain select offers only anonymous and user/password and is tied to FTP; FTPS and
        // FTPES get no login select, matching getLoginType, which returns USER_PASSWORD for them.
        SelectField loginType = new SelectField( PROPERTY_LOGINTYPE,
                                                 TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.logontype" ),
                                                 loginTypes );
        // A new definition starts with user/password rather than anonymous login.
        loginType.setValue( LoginType.USER_PASSWORD.toString() );
        loginType.setConditions( new ArrayList<FieldCondition>( Arrays.asList( FieldCondition.visible( protocol,
                                                                                                       OP.equals,
                                                                                                       FTP ) ) ) );

        // for secure connections
        ArrayList<LocalizedKey> loginTypesSecure = new ArrayList<>( Arrays.asList( new LocalizedKey(
                                                                                                     LoginType.USER_PASSWORD.toString(),
                                                                                                     TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.logontype.userpassword" ) ),
                                                                                   new LocalizedKey(
                                                                                                     LoginType.USER_KEYFILE.toString(),
                                                                                                     TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.logontype.keyfile" ) ) ) );
        // The secure select stores under its own key, logintype_secure, so the FTP and SFTP
        // choices are kept side by side and getLoginType picks one by protocol.
        SelectField loginTypeSecure = new SelectField( PROPERTY_LOGINTYPE_SECURE,
                                                       TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.logontype" ),
                                                       loginTypesSecure );
        loginTypeSecure.setValue( LoginType.USER_PASSWORD.toString() );
        loginTypeSecure.setConditions( new ArrayList<FieldCondition>( Arrays.asList( FieldCondition.visible( protocol,
                                                                                                             OP.equals,
                                                                                                             SFTP ) ) ) );

        // Username and password
        TextField username = new TextField( PROPERTY_USERNAME,
                                            TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.username" ) );
        // The condition looks only at the plain select, so choosing a login type in the secure
        // select never disables the user name.
        username.setConditions( Arrays.asList( FieldCondition.disabled( loginType,
                                                                        FieldCondition.OP.equals,
                                                                        LoginType.ANONYMOUS.toString() ) ) );
        PasswordField password = new PasswordField( PROPERTY_PASSWORD,
                                                    TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.password" ) );
        // Three conditions apply: disabled for anonymous FTP, tied to non-SFTP protocols, and tied
        // to the secure select holding user/password, which is the SFTP password case.
        password.setConditions( Arrays.asList( FieldCondition.disabled( loginType,
                                                                        FieldCondition.OP.equals,
                                                                        LoginType.ANONYMOUS.toString() ),
                                               FieldCondition.visible( protocol, FieldCondition.OP.notequal, SFTP ),
                                               FieldCondition.visible( loginTypeSecure,
                                                                       FieldCondition.OP.equals,
                                                                       LoginType.USER_PASSWORD.toString() ) ) );

        // for SFTP with public/private key pair authentication
        ArrayList<FieldCondition> identityConditions = new ArrayList<>( Arrays.asList( FieldCondition.visible( loginTypeSecure, OP.equals,
                LoginType.USER_KEYFILE.toString() ) ) );
        // The key is entered as text like a password; the handler and validate decode it before
        // use, or use it as given where it does not decode.
        PasswordField privateKey = PasswordField.passwordFieldAsTextArea( PROPERTY_PRIVATEKEY,
                                                                          TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.privatekey" ),
                                                                          TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.privatekey.alreadyset" ) );
        // Key and passphrase get the same list instance, holding one condition on the secure
        // select's key-file value.
        privateKey.setConditions( identityConditions );
        // Its id equals PROPERTY_PASSWORD, so the passphrase and the login password are stored
        // under the same "password" key.
        PasswordField privatePassword = new PasswordField( PROPERTY_PRIVATEKEY_PASSWORD,
                                                           TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.privatekey.password" ) );
        privatePassword.setConditions( identityConditions );

        // Checkbox for passive mode
        BooleanField passive = new BooleanField( PROPERTY_PASSIVE,
                                                 TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.passiveconnection" ),
                                                 "" );
        // Passive mode belongs to the FTP family, so the checkbox is tied to every protocol except
        // SFTP; the handler reads an empty value as false.
        passive.setConditions( Arrays.asList( FieldCondition.visible( protocol, FieldCondition.OP.notequal, SFTP ) ) );

        // All three port fields are returned even though one applies per protocol, so each port
        // key can hold a value, and validate checks every one.
        return new ArrayList<>( Arrays.asList( protocol,
                                               new GroupField( GROUP_SERVER,
                                                               TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.job.download.serverLabel" ) ),
                                               server,
                                               port,
                                               portSFTP,
                                               portFTPS,
                                               passive,
                                               new GroupField( GROUP_AUTHENTICATION,
                                                               TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.job.download.authenticationLabel" ) ),
                                               loginType,
                                               loginTypeSecure,
                                               username,
                                               password,
                                               privateKey,
                                               privatePassword ) );
    }


    /**
     * Validates the properties
     *
     * @param definition the definition
     * @param oldID id of the task, may be null
     * @throws ValidationException is thrown if the definition properties are not valid
     */
    public static void validate( AbstractDefinition<?> definition,
                                 @Nullable GUID oldID ) throws ValidationException {

        // Checks run in a fixed order: server present, server encoding, all three ports, then the
        // key for key-file login; the first failure throws and skips the rest.
        Map<String, String> props = definition.getProperties();
        // check server is not empty
        String destination = ResultActionHelper.getNonEmptyProperty( props, FtpResultDefinition.PROPERTY_SERVER );
        // Whitespace-only text such as "  " counts as an empty server.
        if( destination.trim().isEmpty() ) {
            throw new ValidationException( TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.error.serverempty" ) );
        }

        // check server is valid
        try {
            // because we need the same checks as in the VFS api we rely on it to just create the url as string
            UriParser.checkUriEncoding( destination );
        } catch( FileSystemException exp ) {
            // The FileSystemException detail is dropped; the user sees only the localized server
            // error.
            throw new ValidationException(
                                           TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.error.servererror" ) );
        }

        // check portfields, using a default value if they are empty
        validatePort( ResultActionHelper.getNonEmptyProperty( props,
                                                              FtpResultDefinition.PROPERTY_PORTFTP,
                                                              FtpResultDefinition.PROTOCOL_FTP_DEFAULT_PORT ) );
        // Ports of other protocols are checked too, so a bad value in a hidden port field still
        // fails; an empty field takes its default, which always passes.
        validatePort( ResultActionHelper.getNonEmptyProperty( props,
                                                              FtpResultDefinition.PROPERTY_PORTFTPS,
                                                              FtpResultDefinition.PROTOCOL_FTPS_DEFAULT_PORT ) );
        validatePort( ResultActionHelper.getNonEmptyProperty( props,
                                                              FtpResultDefinition.PROPERTY_PORTSFTP,
                                                              FtpResultDefinition.PROTOCOL_SFTP_DEFAULT_PORT ) );

        // getLoginType yields USER_KEYFILE only for the sftp protocol, so this key check runs only
        // for SFTP definitions.
        if( FtpResultDefinition.getLoginType( definition.getProperties() ) == LoginType.USER_KEYFILE ) {
            try {
                // A fresh JSch instance is used only to parse the key; no connection is made and
                // the instance is dropped afterwards.
                JSch jSch = new JSch();
                // The key is decoded like a password; if decoding fails, decryptPassword returns
                // the text unchanged, so a plainly pasted key is checked as is. An absent key
                // becomes "" and is passed as empty bytes.
                String privateKey = FtpResultHandler.decryptPassword( ResultActionHelper.getNonEmptyProperty( props,
                                                                                                              PROPERTY_PRIVATEKEY,
                                                                                                              "" ) );
                // PROPERTY_PRIVATEKEY_PASSWORD also holds "password", so the passphrase comes from
                // that property; a missing value stays null and reaches JSch as no passphrase.
                String password = FtpResultHandler.decryptPassword( props.get( PROPERTY_PRIVATEKEY_PASSWORD ) );
                // JSch throws JSchException when the key bytes cannot be parsed; the key text is
                // turned into bytes with the platform default charset.
                jSch.addIdentity( "SFTP Identity Validation",
                                  privateKey.getBytes(),
                                  null,
                                  password == null ? null : password.getBytes() );
            } catch( JSchException exp ) {
                // The JSch message is passed as an argument into the localized private-key error.
                throw new ValidationException(
                                               TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.error.privatekey",
                                                                                      exp.getMessage() ) );
            }
        }
    }


    /**
     * Helper method to check if the given port string is valid.
     *
     * @param portFTP String with port
     * @throws ValidationException When port was not valid
     */
    private static void validatePort( String portFTP ) throws ValidationException {
        // For example, "22" passes, "0" or "70000" fail the range check, and "22a" or " 22" fail
        // parsing, since Integer.parseInt accepts no surrounding spaces.
        try {
            int port = Integer.parseInt( portFTP );
            if( port < 1 || port > 65535 ) {
                // This exception is not a NumberFormatException, so the catch below lets it
                // through with the range message intact.
                throw new ValidationException(
                                               TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.error.portrange" ) );
            }
        } catch( NumberFormatException exp ) {
            // the string is not a parsable int
            throw new ValidationException(
                                           TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.error.portinvalid" ) );
        }
    }


    /**
     * validate the given path if it does not collide with vfs rules.
     * To validate remote directory we need the information for the server, so we need to create the URL for us.
     *
     * @param definition
     * @param propertyName used to check path property or filenameformat property
     * @throws ValidationException
     */
    public static void validatePath( AbstractDefinition<?> definition, String propertyName ) throws ValidationException {
        // validate does not call this; callers run it once per property they care about, path or
        // filenameformat.
        Map<String, String> props = definition.getProperties();

        String path = ResultActionHelper.getNonEmptyProperty( props, propertyName );
        // check path is not empty
        if( path.trim().isEmpty() ) {
            // An empty or blank value is accepted without any check.
            return;
        }

        StringBuilder destStr = new StringBuilder();

        String destination = ResultActionHelper.getNonEmptyProperty( props, FtpResultDefinition.PROPERTY_SERVER );
        // An empty protocol counts as ftp, and no port is put in the URL, so port values play no
        // part in this check.
        destStr.append( ResultActionHelper.getNonEmptyProperty( props, PROPERTY_PROTOCOL, FtpResultDefinition.FTP ) );
        destStr.append( "://" ).append( destination ).append( "/" );
        destStr.append( path );

        try {
            // because we need the same checks as in the VFS api we rely on it to just create the url as string
            UriParser.checkUriEncoding( destStr.toString() );
        } catch( FileSystemException exp ) {
            // Any parse failure becomes the generic path error without the parser's detail.
            throw new ValidationException(
                                           TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.error.patherror" ) );
        }
    }


    /**
     * Returns a summary of this definition
     *
     * @param definition
     * @return the summary of this definition, which is displayed to the user
     */
    public static SummaryInfo getSummary( AbstractDefinition<?> definition ) {
        // Builds two entries: a URL made of protocol, server and the port for that protocol, then
        // the user name or an anonymous marker.
        List<SummaryEntry> entries = new ArrayList<SummaryEntry>();

        Map<String, String> props = definition.getProperties();

        // use protocol, server and port for display
        String protocol = ResultActionHelper.getNonEmptyProperty( props, PROPERTY_PROTOCOL, FTP );
        StringBuilder fullURL = new StringBuilder();
        fullURL.append( protocol );
        fullURL.append( "://" );
        fullURL.append( ResultActionHelper.getNonEmptyProperty( props, PROPERTY_SERVER, "" ) );
        fullURL.append( ":" );
        switch( protocol ){
            case FTP:
                fullURL.append( ResultActionHelper.getNonEmptyProperty( props,
                                                                        PROPERTY_PORTFTP,
                                                                        PROTOCOL_FTP_DEFAULT_PORT ) );
                break;
            case FTPS:
                fullURL.append( ResultActionHelper.getNonEmptyProperty( props,
                                                                        PROPERTY_PORTFTPS,
                                                                        PROTOCOL_FTPS_DEFAULT_PORT ) );
                break;
            case FTPES:
                fullURL.append( ResultActionHelper.getNonEmptyProperty( props,
                                                                        PROPERTY_PORTFTP,
                                                                        PROTOCOL_FTP_DEFAULT_PORT ) );
                break;
            case SFTP:
                fullURL.append( ResultActionHelper.getNonEmptyProperty( props,
                                                                        PROPERTY_PORTSFTP,
                                                                        PROTOCOL_SFTP_DEFAULT_PORT ) );
                break;
        }
        entries.add( new SummaryEntry( TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.url" ),
                                       fullURL.toString() ) );

        // Compares the plain logintype text case-insensitively whatever the protocol; the secure
        // select and the older anonymouslogin flag are not consulted here.
        if( ResultActionHelper.getNonEmptyProperty( props, PROPERTY_LOGINTYPE )
                              .equalsIgnoreCase( LoginType.ANONYMOUS.toString() ) ) {
            // For anonymous login the user-name entry shows a localized login-type text instead of
            // a name.
            entries.add( new SummaryEntry( TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.username" ),
                                           TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.logintype" ) ) );
        } else {
            // Otherwise the stored user name is shown as entered, without placeholder resolution.
            entries.add( new SummaryEntry( TaskPlannerFtpServerPlugin.MSG.getMsg( "taskplanner.ftp.resulthandler.username" ),
                                           ResultActionHelper.getNonEmptyProperty( props,
                                                                                   PROPERTY_USERNAME ) ) );
        }

        return new SummaryInfo( entries );
    }
    
    /**
     * Resolves the effective login type; validate and FtpResultHandler.connect both base their
     * credential handling on this result.
     */
    public static LoginType getLoginType( Map<String, String> properties ) {
        // USER_PASSWORD is the fallback unless the older flag below says otherwise.
        LoginType defaultType = LoginType.USER_PASSWORD;
        
        // An empty protocol counts as ftp, so old definitions without a protocol use the plain
        // login select.
        String protocol = ResultActionHelper.getNonEmptyProperty( properties,
                FtpResultDefinition.PROPERTY_PROTOCOL,
                FtpResultDefinition.FTP );
        
        // Check the old version. This property is not present in UI
        String oldProperty = properties.get( FtpResultDefinition.PROPERTY_ANONYMOUS_LOGIN );
        // Older definitions may hold only anonymouslogin: "true" in any case gives ANONYMOUS, any
        // other text USER_PASSWORD, and this becomes the default when logintype is empty.
        if( oldProperty != null ) {
            defaultType = Boolean.parseBoolean( oldProperty ) ? LoginType.ANONYMOUS : LoginType.USER_PASSWORD;
        }
        
        // Check default login type
        LoginType ftpLoginType = LoginType.valueOf( ResultActionHelper.getNonEmptyProperty(
                properties,
                FtpResultDefinition.PROPERTY_LOGINTYPE,
                defaultType.toString() ) );
        
        // return type depending on protocol
        switch( protocol ){
            // Both valueOf calls are case-sensitive and throw IllegalArgumentException for text
            // that is no enum name.
            case FtpResultDefinition.SFTP:
                // The secure select wins for SFTP; when it is empty the plain result is reused,
                // e.g. logintype ANONYMOUS with no logintype_secure gives ANONYMOUS here.
                return LoginType.valueOf( ResultActionHelper.getNonEmptyProperty(
                        properties,
                        FtpResultDefinition.PROPERTY_LOGINTYPE_SECURE,
                        ftpLoginType.toString() ) );
            case FtpResultDefinition.FTP:
                // Only plain FTP uses the plain select's value, including the legacy anonymous
                // default.
                return ftpLoginType;
            // FTPS, FTPES and any unknown protocol always use user/password, ignoring both
            // selects.
            default:
                return LoginType.USER_PASSWORD;
        }
        
    }
}
