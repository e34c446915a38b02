package com.inet.taskplanner.http.trigger;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.taskplanner.http.TaskPlannerHttpServerPlugin;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * 
 * <p>Handler that is used for webhook</p>
 *
 */
public class WebhookRequestHandler extends RequestHandler.WithParentPathToken<Void, Void, GUID> {

    public static final String PARAMETER                = "parameter";

    public static final String PARAMETERS               = "parameters";

    /**
     * Maps a task id to its active trigger. It is filled by HttpTrigger.activate and emptied by
     * HttpTrigger.deactivate.
     */
    private static final Map<GUID, HttpTrigger> webhooks = new ConcurrentHashMap<>();

    /**
     * Creates a new request handler
     */
    public WebhookRequestHandler() {
        super("trigger", "http");
    }

    @Override
    public boolean isAllowedWithoutAuthentication() {
        // Requests reach handle without a login. Access is decided per trigger by its
        // HttpTriggerAuth, e.g. PUBLIC lets anyone call it.
        return true;
    }

    @Override
    public Void handle(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, @Nullable Void dataPath, @Nullable GUID webhookId, List<String> path, boolean onlyRespond) throws IOException {
        // An unknown or missing id is answered with 404 before any access check. The status is set
        // before throwing.
        if (webhookId == null || !webhooks.containsKey(webhookId)) {
            httpServletResponse.setStatus(404);
            throw new ClientMessageException(TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.trigger.webhook.taskNotFound",
                    webhookId == null ? "''" : webhookId.toString()));
        }
        HttpTrigger httpTrigger = webhooks.get(webhookId);
        // 403 is returned when the trigger's auth rule rejects the current user.
        if (httpTrigger == null || !httpTrigger.getAuth().isAllowed(webhookId)) {
            httpServletResponse.setStatus(403);
            throw new ClientMessageException(TaskPlannerHttpServerPlugin.MSG.getMsg("taskplanner.http.trigger.webhook.accessDenied", webhookId.toString()));
        }
        // A missing "parameter" gives an empty list. The servlet has already decoded each value.
        List<String> parameterValues = Arrays.asList(Objects.requireNonNullElse(httpServletRequest.getParameterValues(PARAMETER), new String[0]));

        HashMap<String, String> parameters = new HashMap<String, String>();
        // For ?parameter=a&parameter=b, "http.parameters" is "a b", parameter1 is "a", parameter2
        // is "b" and parameter3 to parameter9 are "". Values after the ninth only appear in the
        // joined string.
        parameters.put("http." + PARAMETERS, String.join(" ", parameterValues));
        for (int i = 0; i < 9; i++) {
            String currentParameter = "";
            if (i < parameterValues.size()) {
                currentParameter = parameterValues.get(i);
            }
            parameters.put("http." + PARAMETER + (i + 1), currentParameter);
        }

        // With onlyRespond the task is not run, but the response is still written.
        if (!onlyRespond) {
            httpTrigger.getAction().execute(parameters);
        }

        ResponseWriter.html(httpServletResponse, webhookId.toString());
        return null;
    }

    @Override
    public String getHelpPageKey() {
        return "taskplanner.webapi.trigger.http";
    }

    protected static void register(GUID taskId, HttpTrigger httpTrigger) {
        webhooks.put(taskId, httpTrigger);
    }

    protected static void unregister(GUID taskId, HttpTrigger httpTrigger) {
        // The two-argument remove deletes the entry only while it is still mapped to this trigger,
        // so another trigger registered under the same id stays.
        webhooks.remove(taskId, httpTrigger);
    }

    /**
     * Generate a url used for webhook
     * 
     * @param taskId the public webhook id
     * @return the path to the webhook
     */
    protected static String webhookUrl(String taskId) {
        // The path is relative and starts with "..". Callers strip this with substring(2) for
        // display.
        return "../api/taskplanner/" + taskId + "/trigger/http";
    }

    /**
     * Register this request handlers
     * @param pluginManager to get the plugin handle for
     */
    public static void init(ServerPluginManager pluginManager) {
        WebAPIExtension webapi = pluginManager.getSingleInstanceByName(WebAPIExtension.class, "taskplanner", false);
        // Without a WebAPI extension named "taskplanner", no webhook handler is registered.
        if (webapi != null) {
            webapi.getGenericRequestHandler().registerRequestHandler(new WebhookRequestHandler());
        }
    }

}
