/*
 * Links one trigger definition to a webhook GUID. activate stores the action to run and registers
 * the trigger with HttpTriggerServlet; deactivate unregisters it.
 */
package com.inet.taskplanner.http.trigger;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;

/**
 * Trigger for web hooks.
 * 
 */
public class WebhookTrigger implements Trigger
{
    private GUID guid;
    private boolean authRequired;
    private TriggerAction action;

    public WebhookTrigger(TriggerDefinition definition, GUID guid )
    {
        this.guid = guid;
        // The authentication flag is read once at construction, so later changes to the definition
        // need a new instance.
        authRequired = Boolean.parseBoolean( definition.getProperty( "trigger.http.auth" ) );
    }

    @Override
    public void activate( TriggerAction action )
    {
        // The action is set before registering, so a request that finds this trigger already has
        // an action to run.
        this.action = action;
        //register this trigger so we are called, when the webhook is accessed
        HttpTriggerServlet.register( guid, this );
    }

    @Override
    public void deactivate()
    {
        HttpTriggerServlet.unregister( guid, this );
    }

    public boolean isAuthRequired()
    {
        return authRequired;
    }

    public TriggerAction getAction()
    {
        return action;
    }
}
