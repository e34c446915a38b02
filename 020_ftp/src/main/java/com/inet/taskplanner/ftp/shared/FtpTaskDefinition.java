/*
 * Describes the FTP connection settings of a task planner action as form fields, checks and a
 * summary, all in static methods that share no state. createFields builds the protocol, server,
 * port, passive and login fields, with visibility conditions that tie each port field to the
 * protocols that use it. validate and validatePath check the stored property map, and getSummary
 * turns the same map into a URL and a user entry. The methods meet only through the property keys
 * that createFields names and the others read, and through the protocol keys ftp, ftps, ftpes and
 * sftp that they compare against.
 */
package com.inet.taskplanner.ftp.shared;

import static com.inet.taskplanner.server.api.action.ResultActionHelper.getNonEmptyProperty;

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
 * Shared fields, validation and summary of the FTP connection settings.
 */
public class FtpTaskDefinition {

    /**
     * Get a new list with all properties and configuration parameters.
     * 
     * @param id the ID of the result action definition. This can be null if we create the result action.
     * @return a new list with all properties
     */
    public static List<Field> createFields( @Nullable GUID id ) {
        List<Field> fields = new ArrayList<>();

        // The first argument of each LocalizedKey is the stored protocol value that validatePath,
        // getSummary and the field conditions compare against; the second is the label shown in
        // the select box.
        List<LocalizedKey> protocolList = new ArrayList<>();
        protocolList.add(new LocalizedKey("ftp", "FTP"));
        protocolList.add(new LocalizedKey("ftps", "FTPS (Implicit TLS)"));
        protocolList.add(new LocalizedKey("ftpes", "FTPS (Explicit TLS)"));
        protocolList.add(new LocalizedKey("sftp", "Secure FTP"));

        final SelectField protocol =
            new SelectField("protocol", TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.protocol"), protocolList);
        // Preselects the first entry, so a new definition starts with plain "ftp".
        protocol.setValue(protocolList.get(0).getKey());
        TextField server =
            new TextField("server", TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.server"));
        TextField portftp =
            new TextField("portftp", TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.portftp"));
        // The placeholder matches the fallback of "21" that validate and getSummary pass when
        // reading this property.
        portftp.setPlaceholder("21");
        // Two conditions, because explicit TLS ("ftpes") uses the same port field as plain FTP;
        // getSummary reads "portftp" for both protocols as well.
        portftp.setConditions(new ArrayList<FieldCondition>() {

            {
                add(FieldCondition.visible(protocol, FieldCondition.OP.equals, "ftp"));
                add(FieldCondition.visible(protocol, FieldCondition.OP.equals, "ftpes"));
            }
        });

        TextField portsftp =
            new TextField("portsftp", TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.portsftp"));
        portsftp.setPlaceholder("22");
        portsftp.setConditions(new ArrayList<FieldCondition>() {

            {
                add(FieldCondition.visible(protocol, FieldCondition.OP.equals, "sftp"));
            }
        });
        TextField portftps =
            new TextField("portftps", TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.portftps"));
        portftps.setPlaceholder("990");
        portftps.setConditions(new ArrayList<FieldCondition>() {

            {
                add(FieldCondition.visible(protocol, FieldCondition.OP.equals, "ftps"));
            }
        });

        // Anonymous login is only offered when the protocol is plain "ftp".
        List<FieldCondition> anonymousEnabled = new ArrayList<FieldCondition>() {

            {
                add(FieldCondition.visible(protocol, FieldCondition.OP.equals, "ftp"));
            }
        };
        BooleanField anonymousLogin = new BooleanField("anonymouslogin", "",
            TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.logontype"));
        anonymousLogin.setConditions(anonymousEnabled);

        List<FieldCondition> authenticationCondition = new ArrayList<FieldCondition>() {

            {
                // Username and password are disabled while the anonymous checkbox holds "true";
                // getSummary checks the same property for that string, ignoring case.
                add(FieldCondition.disabled(anonymousLogin, FieldCondition.OP.equals, "true"));
            }
        };

        TextField username =
            new TextField("username", TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.username"));
        username.setConditions(authenticationCondition);
        PasswordField password =
            new PasswordField("password", TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.password"));
        password.setConditions(authenticationCondition);

        List<FieldCondition> passiveCondition = new ArrayList<FieldCondition>() {

            {
                // Passive mode is offered for every protocol except "sftp".
                add(FieldCondition.visible(protocol, FieldCondition.OP.notequal, "sftp"));
            }
        };
        BooleanField passive = new BooleanField("passive", "",
            TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.passiveconnection"));
        passive.setConditions(passiveCondition);

        // start config
        fields.add(protocol);
        fields.add(server);
        fields.add(portftp);
        fields.add(portsftp);
        fields.add(portftps);
        fields.add(passive);
        fields.add(anonymousLogin);
        fields.add(username);
        fields.add(password);
        // end config
        return fields;
    }

    /**
     * Validate if the set parameters correct and make sense.
     * 
     * @param definition of result action
     * @param taskID creating task
     * @throws ValidationException if the server or a port is not valid
     */
    public static void validate( AbstractDefinition<?> definition, @Nullable GUID taskID ) throws ValidationException {
        // Reads every value from the definition's string property map, under the field names given
        // in createFields.
        Map<String, String> properties = definition.getProperties();

        String server = ResultActionHelper.getNonEmptyProperty(properties, "server");
        // Trimming makes a server made only of spaces count as empty.
        if (server.trim().isEmpty()) {
            throw new ValidationException(TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.error.serverempty"));
        }

        try {
            // The commons-vfs URI check rejects a server string whose escape sequences are not
            // valid URI encoding; its FileSystemException is turned into a localized
            // ValidationException.
            UriParser.checkUriEncoding(server);
        } catch (FileSystemException fs) {
            throw new ValidationException(
                TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.error.servererror"));
        }

        // All three ports are checked whatever protocol is selected, so a bad value in a hidden
        // port field still fails validation; the fallbacks 21, 990 and 22 equal the field
        // placeholders.
        String portFtp = getNonEmptyProperty(properties, "portftp", "21");
        validatePort(portFtp);
        String portFtps = getNonEmptyProperty(properties, "portftps", "990");
        validatePort(portFtps);
        String portSftp = getNonEmptyProperty(properties, "portsftp", "22");
        validatePort(portSftp);
    }

    /**
     * Validate the value of a port
     * 
     * @param port the port value to check
     * @throws ValidationException if port is not valid
     */
    private static void validatePort( String port ) throws ValidationException {
        // The range ValidationException thrown inside this try passes straight through, because
        // only NumberFormatException is caught.
        try {
            int portInt = Integer.parseInt(port);
            // Accepts 1 to 65535: "0" or "70000" give the range error, while "abc", "" or " 21"
            // make parseInt throw and give the invalid-port error.
            if (portInt < 1 || portInt > 65535) {
                throw new ValidationException(TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.error.portrange"));
            }
        } catch (NumberFormatException e) {
            throw new ValidationException(TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.error.portinvalid"));
        }
    }

    /**
     * Validate the path of the upload
     * 
     * @param definition of result action
     * @param name of the field with the path
     * @throws ValidationException if path is not valid
     */
    public static void validatePath( AbstractDefinition<?> definition, String name ) throws ValidationException {
        Map<String, String> properties = definition.getProperties();
        // The property name is passed in, so the same check serves whichever field holds the
        // remote path.
        String remoteFile = ResultActionHelper.getNonEmptyProperty(properties, name);
        // An empty or blank path is accepted without further checks.
        if (remoteFile.trim().isEmpty()) {
            return;
        }

        StringBuilder uri = new StringBuilder();
        String server = ResultActionHelper.getNonEmptyProperty(properties, "server");
        uri.append(ResultActionHelper.getNonEmptyProperty(properties, "protocol", "ftp"));
        uri.append("://").append(server).append("/");
        uri.append(remoteFile);

        try {
            // Checking the whole URI tests the path in the same context as the server and protocol
            // it will be used with.
            UriParser.checkUriEncoding(uri.toString());
        } catch (FileSystemException fs) {
            throw new ValidationException(TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.error.patherror"));
        }
    }

    /**
     * Get the summary for the result action in the wizards and the overview.
     * 
     * @param definition the definition of the result action
     * @return the SummaryInfo containing all summary values.
     */
    public static SummaryInfo getSummary( AbstractDefinition<?> definition ) {
        // Entries are added in display order: the URL first, then the user.
        List<SummaryEntry> entries = new ArrayList<>();
        Map<String, String> properties = definition.getProperties();
        String encryption = getNonEmptyProperty(properties, "protocol", "ftp");
        StringBuilder url = new StringBuilder();
        url.append(encryption).append("://").append(getNonEmptyProperty(properties, "server", "")).append(":");
        // A protocol value matching no case leaves the URL ending in ":" with no port.
        switch (encryption) {
            case "ftp":
                url.append(getNonEmptyProperty(properties, "portftp", "21"));
                break;
            // "ftpes" reads the plain FTP port field, as set up by the visibility conditions in
            // createFields.
            case "ftpes":
                url.append(getNonEmptyProperty(properties, "portftp", "21"));
                break;
            case "ftps":
                url.append(getNonEmptyProperty(properties, "portftps", "990"));
                break;
            case "sftp":
                url.append(getNonEmptyProperty(properties, "portsftp", "22"));
                break;
        }

        entries.add(new SummaryEntry(TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.url"), url.toString()));

        // equalsIgnoreCase makes "TRUE" count as anonymous too; then a localized anonymous label
        // replaces the stored username.
        if (getNonEmptyProperty(properties, "anonymouslogin").equalsIgnoreCase("true")) {
            entries.add(new SummaryEntry(TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.username"),
                TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.username.anonymous")));
        } else {
            // Otherwise the stored username is shown; the password never appears in the summary.
            entries.add(new SummaryEntry(TaskPlannerFtpServerPlugin.MSG.getMsg("taskplanner.ftp.resulthandler.username"),
                getNonEmptyProperty(properties, "username")));
        }

        return new SummaryInfo(entries);
    }
}
