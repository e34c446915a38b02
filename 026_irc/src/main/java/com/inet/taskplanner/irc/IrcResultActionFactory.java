/*
 * Describes the IRC result action to the task planner under the extension name "result.irc". It
 * defines the property keys that IrcResultAction reads, builds the configuration form, validates
 * definitions, creates action instances and produces a summary. The placeholders in the form, the
 * defaults used in validation and summary, and the defaults used in IrcResultAction use the same
 * values ("6667", "taskbot", "#tasks", the default start and quit messages), so a change to one of
 * them must be made in all places.
 */
package com.inet.taskplanner.irc;

import com.inet.annotations.PublicApi;
import com.inet.id.GUID;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.PasswordField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Factory for the IRC result action
 */
@PublicApi
public class IrcResultActionFactory extends ResultActionFactory<IrcResultAction> {

    /**
     * These strings are the keys of the definition property map and are read by IrcResultAction
     * through static imports; changing one means definitions saved under the old key are no longer
     * matched.
     */
    public static final String PROPERTY_SERVER = "server";

    public static final String PROPERTY_PORT = "port";

    public static final String PROPERTY_SSL = "ssl";

    public static final String PROPERTY_PASSWORD = "password";

    public static final String PROPERTY_NICKNAME = "nickname";

    public static final String PROPERTY_REALNAME = "realname";

    public static final String PROPERTY_CHANNEL = "channel";

    public static final String PROPERTY_STARTMESSAGE = "startmessage";

    public static final String PROPERTY_QUITMESSAGE = "quitmessage";

    public static final String PROPERTY_SENDRESULTS = "sendresults";

    public IrcResultActionFactory() {
        super("result.irc");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ResultFlavor> getSupportedFlavors(ResultActionDefinition definition) {
        // NONE and TEXT are accepted; TEXT results are the ones handle can add to the message when
        // sendresults is on.
        return Arrays.asList(ResultFlavor.NONE, ResultFlavor.TEXT);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultActionInfo getInformation(@Nullable GUID jobID) {
        // getResource returns null if the icon is not found on the classpath.
        URL icon = getClass().getResource("/com/inet/taskplanner/irc/taskplanner.irc.png");
        List<Field> configFields = new ArrayList<>();
        {
            TextField server = new TextField(PROPERTY_SERVER, TaskPlannerIrcServerPlugin.MSG
                .getMsg("taskplanner.irc.resulthandler.server"));

            TextField port = new TextField(PROPERTY_PORT, TaskPlannerIrcServerPlugin.MSG
                .getMsg("taskplanner.irc.resulthandler.port"));
            // The placeholder shows the default port that handle and validate use when the field
            // is left empty.
            port.setPlaceholder("6667");

            BooleanField ssl = new BooleanField(PROPERTY_SSL, TaskPlannerIrcServerPlugin.MSG
                .getMsg("taskplanner.irc.resulthandler.ssl"));

            PasswordField password = new PasswordField(PROPERTY_PASSWORD, TaskPlannerIrcServerPlugin.MSG
                .getMsg("taskplanner.irc.resulthandler.password"));

            TextField nickname = new TextField(PROPERTY_NICKNAME, TaskPlannerIrcServerPlugin.MSG
                .getMsg("taskplanner.irc.resulthandler.nickname"));
            nickname.setPlaceholder("taskbot");

            TextField realname = new TextField(PROPERTY_REALNAME, TaskPlannerIrcServerPlugin.MSG
                .getMsg("taskplanner.irc.resulthandler.realname"));
            realname.setPlaceholder("Task Planner IRC Bot");

            TextField channel = new TextField(PROPERTY_CHANNEL, TaskPlannerIrcServerPlugin.MSG
                .getMsg("taskplanner.irc.resulthandler.channel"));
            channel.setPlaceholder("#tasks");

            TextField startMessage = new TextField(PROPERTY_STARTMESSAGE, TaskPlannerIrcServerPlugin.MSG
                .getMsg("taskplanner.irc.resulthandler.startmessage"));
            // The placeholder is the same localized default that handle sends when no start
            // message is set.
            startMessage.setPlaceholder(TaskPlannerIrcServerPlugin.MSG
                .getMsg("taskplanner.irc.resulthandler.startmessage.default"));

            TextField quitMessage = new TextField(PROPERTY_QUITMESSAGE, TaskPlannerIrcServerPlugin.MSG
                .getMsg("taskplanner.irc.resulthandler.quitmessage"));
            quitMessage.setPlaceholder(TaskPlannerIrcServerPlugin.MSG
                .getMsg("taskplanner.irc.resulthandler.quitmessage.default"));

            // A checkbox with extra text shown after it; handle reads it with parseBoolean, so
            // only "true" in any letter case enables sending results.
            BooleanField sendResults = new BooleanField(PROPERTY_SENDRESULTS, TaskPlannerIrcServerPlugin.MSG
                .getMsg("taskplanner.irc.resulthandler.sendresults"), TaskPlannerIrcServerPlugin.MSG
                    .getMsg("taskplanner.irc.resulthandler.sendresults.posttext"));

            // Fields are added in this fixed order, and this list is passed to ResultActionInfo in
            // the same order.
            configFields.add(server);
            configFields.add(port);
            configFields.add(ssl);
            configFields.add(password);
            configFields.add(nickname);
            configFields.add(realname);
            configFields.add(channel);
            configFields.add(startMessage);
            configFields.add(quitMessage);
            configFields.add(sendResults);
        }
        // Combines the extension name, localized name and description, icon, a help key and the
        // form fields.
        return new ResultActionInfo(getExtensionName(), TaskPlannerIrcServerPlugin.MSG
            .getMsg("taskplanner.irc.resulthandler.name"), TaskPlannerIrcServerPlugin.MSG
                .getMsg("taskplanner.irc.resulthandler.description"), icon, "taskplanner.action.irc", configFields);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validate(ResultActionDefinition definition, @Nullable GUID jobID) throws ValidationException {
        Map<String, String> config = definition.getProperties();
        {
            // The server has no default; a missing or whitespace-only value is rejected.
            String server = ResultActionHelper.getNonEmptyProperty(config, PROPERTY_SERVER);
            if (server == null || server.trim().isEmpty()) {
                throw new ValidationException(TaskPlannerIrcServerPlugin.MSG
                    .getMsg("taskplanner.irc.resulthandler.error.serverempty"));
            }
        }
        {
            // If hasPlaceholderSet reports true for the value, the numeric checks are skipped.
            // Otherwise the value must be an integer from 1 to 65535: "70000" fails with the range
            // message and "abc" with the invalid-port message. The range error is a
            // ValidationException, so the NumberFormatException catch does not replace it.
            String port = ResultActionHelper.getNonEmptyProperty(config, PROPERTY_PORT, "6667");
            if (!hasPlaceholderSet(port, jobID)) {
                try {
                    int num = Integer.parseInt(port);
                    if (num < 1 || num > 65535) {
                        throw new ValidationException(TaskPlannerIrcServerPlugin.MSG
                            .getMsg("taskplanner.irc.resulthandler.error.portrange"));
                    }
                } catch (NumberFormatException e) {
                    throw new ValidationException(TaskPlannerIrcServerPlugin.MSG
                        .getMsg("taskplanner.irc.resulthandler.error.portinvalid"));
                }
            }
        }
        {
            String channel = ResultActionHelper.getNonEmptyProperty(config, PROPERTY_CHANNEL, "#tasks");
            // The channel must start with "#" unless hasPlaceholderSet reports true for it. For
            // example, "tasks" is rejected, while the default "#tasks" passes.
            if (!hasPlaceholderSet(channel, jobID) && !channel.startsWith("#")) {
                throw new ValidationException(TaskPlannerIrcServerPlugin.MSG
                    .getMsg("taskplanner.irc.resulthandler.error.channelinvalid"));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected IrcResultAction createInstanceFrom(ResultActionDefinition instanceDefinition, GUID jobID) {
        // Each call builds a new action that holds the definition's property map.
        return new IrcResultAction(instanceDefinition);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SummaryInfo getSummary(ResultActionDefinition definition) {
        // Lists server, nickname, channel and start message, using the same defaults as handle;
        // the server entry has no default.
        List<SummaryEntry> list = new ArrayList<>();
        Map<String, String> config = definition.getProperties();
        list.add(new SummaryEntry(TaskPlannerIrcServerPlugin.MSG
            .getMsg("taskplanner.irc.resulthandler.server"), ResultActionHelper.getNonEmptyProperty(config,
                PROPERTY_SERVER)));
        list.add(new SummaryEntry(TaskPlannerIrcServerPlugin.MSG
            .getMsg("taskplanner.irc.resulthandler.nickname"), ResultActionHelper.getNonEmptyProperty(config,
                PROPERTY_NICKNAME, "taskbot")));
        list.add(new SummaryEntry(TaskPlannerIrcServerPlugin.MSG
            .getMsg("taskplanner.irc.resulthandler.channel"), ResultActionHelper.getNonEmptyProperty(config,
                PROPERTY_CHANNEL, "#tasks")));
        list.add(new SummaryEntry(TaskPlannerIrcServerPlugin.MSG
            .getMsg("taskplanner.irc.resulthandler.startmessage"), ResultActionHelper.getNonEmptyProperty(config,
                PROPERTY_STARTMESSAGE, TaskPlannerIrcServerPlugin.MSG
                    .getMsg("taskplanner.irc.resulthandler.startmessage.default"))));
        return new SummaryInfo(list);
    }

}
