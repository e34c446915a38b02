package com.inet.taskplanner.http.trigger;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.http.TaskPlannerHttpServerPlugin;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.LinkField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory to create http trigger. See {@link HttpTrigger} for more information.
 *
 */
public class HttpTriggerFactory extends TriggerFactory<HttpTrigger> {

    public static final String  CONFIG_KEY_WEBHOOK           = "trigger.http.webhook";

    public static final String  CONFIG_KEY_AUTH              = "trigger.http.auth";

    public static final String  CONFIG_KEY_URL               = "trigger.http.url";

    private static final String HTTP_TRIGGER_TYPE_MESSAGEKEY = "taskplanner.trigger.http";

    /**
     * <p>Options to determines how strict we validate, who can access http trigger</p>
     *
     */
    public enum HttpTriggerAuth {

        /**
         * Only admins and users of the task are allowed to access this trigger
         */
        PRIVATE(taskId -> SystemPermissionChecker.checkAccess(TaskPlanner.PERMISSION_TASKPLANNER_ADMIN)
                || TaskPlanner.getInstance().getUserTaskIDs(UserManager.getInstance().getCurrentUserAccountID()).contains(taskId),
                "taskplanner.http.trigger.auth.private"),

        /**
         * Only users with {@link TaskPlanner#PERMISSION_TASKPLANNER} are allowed to access this trigger
         */
        TASKPLANNER(
                taskId -> SystemPermissionChecker.checkAccess(TaskPlanner.PERMISSION_TASKPLANNER),
                "taskplanner.http.trigger.auth.taskplanner"),

        /**
         * Any user that is authenticated can access this trigger
         */
        AUTHENTICATED(
                taskId -> UserManager.getInstance().getCurrentUserAccountID() != null,
                "taskplanner.http.trigger.auth.authenticated"),

        /**
         * We don't check if a user is authenticated, anyone is allowed to call it.
         */
        PUBLIC(
                taskId -> true,
                "taskplanner.http.trigger.auth.public");

        /**
         * The checker gets the task id from the webhook path. It is evaluated for the current user
         * at request time, not when the trigger is created.
         */
        private Function<GUID, Boolean> checker;

        private String                  messageKey;

        HttpTriggerAuth(Function<GUID, Boolean> checker, String messageKey) {
            this.checker = checker;
            this.messageKey = messageKey;
        }

        /**
         * Returns the enum with the same value. Contains matching for the legacy values from true and false.
         * 
         * @param value the name
         * @return the enum with the same name
         */
        public static HttpTriggerAuth fromValue(String value) {
            // The legacy boolean values are matched ignoring case, e.g. "TRUE" becomes TASKPLANNER
            // and "false" becomes PRIVATE. Other values go to valueOf. It needs the exact constant
            // name and throws IllegalArgumentException otherwise, or NullPointerException for
            // null.
            if (Boolean.TRUE.toString().equalsIgnoreCase(value)) {
                return TASKPLANNER;
            }
            if (Boolean.FALSE.toString().equalsIgnoreCase(value)) {
                return PRIVATE;
            }
            return valueOf(value);
        }

        /**
         * Check if the current user is allowed to access this trigger
         * 
         * @param taskId the id of the task
         * @return true if the current user is allowed to access it
         */
        boolean isAllowed(GUID taskId) {
            // The result is unboxed, so a checker must not return null. None of the checkers above
            // do.
            return checker.apply(taskId);
        }

        public LocalizedKey toLocalizedKey() {
            // The key is the constant name, so a stored selection can be read back through
            // fromValue.
            return new LocalizedKey(toString(), TaskPlannerHttpServerPlugin.MSG.getMsg(messageKey));
        }
    }

    /**
     * Constructor to create a http trigger factory
     */
    public HttpTriggerFactory() {
        super("trigger.http");
    }

    /**
     * Validate a trigger for allowed parameter
     * 
     * @param abstractDefinition the parameters to validate
     * @param taskID (optional) the id this trigger is attach to
     * @throws ValidationException if any parameter was invalid
     */
    @Override
    public void validate(@Nonnull TriggerDefinition abstractDefinition, GUID taskID) throws ValidationException {
        // nothing to validate
    }

    /**
     * Create a new object to edit the parameters of a trigger
     *
     * @param taskID the id this trigger is attach to. (optional)
     * @return the object in a fieldable view.
     */
    @Override
    public TriggerInfo getInformation(@Nullable GUID taskID) {
        String name = TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.name");
        String description = TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.trigger.description");
        URL icon = getClass().getResource("/com/inet/taskplanner/http/taskplanner.http.png");
        String type = HTTP_TRIGGER_TYPE_MESSAGEKEY;

        // This is the order the options are offered in. The default is PRIVATE, the most
        // restrictive one.
        List<LocalizedKey> names = new ArrayList<>(Arrays.asList(HttpTriggerAuth.PRIVATE.toLocalizedKey(),
                HttpTriggerAuth.TASKPLANNER.toLocalizedKey(), HttpTriggerAuth.AUTHENTICATED.toLocalizedKey(),
                HttpTriggerAuth.PUBLIC.toLocalizedKey()));

        SelectField authField = new SelectField(CONFIG_KEY_AUTH,
                TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.trigger.auth.description"), names);
        authField.setValue(HttpTriggerAuth.PRIVATE.toString());

        TextField webhookField = new TextField(CONFIG_KEY_WEBHOOK, TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.trigger.webhook.description"));

        // Without a task id the webhook field keeps its initial value, and the URL below is built
        // from that value.
        if (taskID != null) {
            webhookField.setValue(taskID.toString());
        }

        String urlLabel = TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.resulthandler.url");
        String url = WebhookRequestHandler.webhookUrl(webhookField.getValue());
        // The last argument drops the leading "..". For example
        // "../api/taskplanner/X/trigger/http" becomes "/api/taskplanner/X/trigger/http".
        LinkField urlField = new LinkField(CONFIG_KEY_URL, urlLabel, url, url.substring(2));

        webhookField.setConditions(Arrays.asList(
                FieldCondition.visible(urlField, FieldCondition.OP.equals, "_reply hazy_")));

        // set parameter list
        List<String> parameters = new ArrayList<>();
        // Advertises "http.parameters" plus "http.parameter1" to "http.parameter9". These must
        // match the keys WebhookRequestHandler fills: nine, numbered from 1.
        parameters.add("http." + WebhookRequestHandler.PARAMETERS);
        for (int i = 1; i <= 9; i++) {
            parameters.add("http." + WebhookRequestHandler.PARAMETER + i);
        }

        return new TriggerInfo(getExtensionName(), name, description, icon, type, Arrays.asList(urlField, webhookField, authField), parameters);
    }

    @Override
    protected HttpTrigger createInstanceFrom(@Nonnull TriggerDefinition triggerDefinition, @Nullable GUID taskID) {
        // A given task id takes precedence over the stored webhook property. If neither yields an
        // id, no trigger is created.
        GUID webhookId = taskID;
        if (webhookId == null) {
            String uuidString = triggerDefinition.getProperty(CONFIG_KEY_WEBHOOK);
            webhookId = GUID.valueOf(uuidString);
        }
        if (webhookId == null) {
            return null;
        }
        return new HttpTrigger(triggerDefinition, webhookId);
    }

    /**
     * Save an webhook connection
     * 
     * @param abstractDefinition the parameters to validate
     * @param taskID (optional) the id this trigger is attach to
     * @return all parameters that must be set in the trigger
     */
    @Override
    public Map<String, String> updateValues(@Nonnull TriggerDefinition abstractDefinition, GUID taskID) {
        // With a task id, the webhook id is forced to that id and the URL is recomputed. The auth
        // value is rewritten as a constant name, so legacy "true"/"false" get stored in the
        // current form.
        if (taskID != null) {
            abstractDefinition.setProperty(CONFIG_KEY_WEBHOOK, taskID.toString());
            abstractDefinition.setProperty(CONFIG_KEY_URL, WebhookRequestHandler.webhookUrl(taskID.toString()));
            abstractDefinition.setProperty(CONFIG_KEY_AUTH, HttpTriggerAuth.fromValue(abstractDefinition.getProperty(CONFIG_KEY_AUTH)).toString());
        }
        return super.updateValues(abstractDefinition, taskID);
    }

    /**
     * Create a summary of the trigger used to summarize this task
     *
     * @param abstractDefinition the parameters to describe
     * @return the entry with the summarized values
     */
    @Override
    public SummaryInfo getSummary(@Nonnull TriggerDefinition abstractDefinition) {
        // Shows the webhook path without its leading "..", as in getInformation.
        SummaryEntry webhook = new SummaryEntry(TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.resulthandler.url"),
                WebhookRequestHandler.webhookUrl(abstractDefinition.getProperty(CONFIG_KEY_WEBHOOK)).substring(2));

        // This throws if the stored value is neither a legacy boolean nor a constant name.
        HttpTriggerAuth auth = HttpTriggerAuth.fromValue(abstractDefinition.getProperty(CONFIG_KEY_AUTH));
        SummaryEntry authEntry = new SummaryEntry(TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.trigger.auth.description"),
                auth.toLocalizedKey().getDisplayName());

        return new SummaryInfo(Arrays.asList(webhook, authEntry));
    }

    /**
     * Register this extension into a {@link ServerPluginManager}.
     *
     * @param pm the ServerPluginManager to register into
     */
    public static void registerExtension(ServerPluginManager pm) {
        pm.register(TriggerFactory.class, new HttpTriggerFactory());
    }
}
