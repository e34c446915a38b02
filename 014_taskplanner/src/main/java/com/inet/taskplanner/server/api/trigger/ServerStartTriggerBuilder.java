package com.inet.taskplanner.server.api.trigger;

import com.inet.annotations.PublicApi;

import javax.annotation.Nonnull;

/**
 * Builder to create a trigger definition to be register in an Task definition.
 * <p>
 * Use this class if you want to create a trigger that is activated when the server starts.
 */
@PublicApi
public class ServerStartTriggerBuilder
{
    /**
     * Create new ServerStartTriggerDefinition that occurs once after the application is started.
     * 
     * @return fully define {@link TriggerDefinition} to define a "on server start" task trigger.
     */
    @Nonnull
    public static TriggerDefinition create()
    {
        // This trigger carries no properties; the extension name alone selects it.
        return new TriggerDefinition( "trigger.serverstart" );
    }
}
