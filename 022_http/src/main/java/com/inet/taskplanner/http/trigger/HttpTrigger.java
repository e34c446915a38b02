package com.inet.taskplanner.http.trigger;

import com.inet.id.GUID;
import com.inet.taskplanner.http.trigger.HttpTriggerFactory.HttpTriggerAuth;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;

/**
 * Trigger that is executed by a call of its webhook.
 *
 */
public class HttpTrigger implements Trigger {

    private GUID webhookId;

    private HttpTriggerFactory.HttpTriggerAuth auth;

    private TriggerAction action;

    /**
     * Create a new {@link HttpTrigger}.
     *
     * @param triggerDefinition definition of an {@link HttpTrigger}. The parameters
     *            of this definitions must be valid!
     * @param webhookId the webhook id
     */
    public HttpTrigger(TriggerDefinition triggerDefinition, GUID webhookId) {
        this.webhookId = webhookId;
        // Legacy "true"/"false" values map to TASKPLANNER/PRIVATE. Any other value must be an
        // exact constant name, or fromValue throws.
        auth = HttpTriggerAuth.fromValue(triggerDefinition.getProperty(HttpTriggerFactory.CONFIG_KEY_AUTH));
    }

    @Override
    public void activate(GUID task, TriggerAction action) {
        this.action = action;
        this.webhookId = task;
        // The action is set before registering, so a webhook request never finds this trigger
        // without an action. Triggers are registered under the task id that the handler reads from
        // the request path, and deactivate unregisters under the same id.
        WebhookRequestHandler.register(task, this);
    }

    @Override
    public void deactivate() {
        WebhookRequestHandler.unregister(webhookId, this);
    }

    /**
     * Returns the type of needed authentication
     * 
     * @return the {@link HttpTriggerAuth} enum describing the type
     */
    public HttpTriggerAuth getAuth() {
        return auth;
    }

    /**
     * Returns the action to call
     * 
     * @return the action
     */
    public TriggerAction getAction() {
        return action;
    }

}
