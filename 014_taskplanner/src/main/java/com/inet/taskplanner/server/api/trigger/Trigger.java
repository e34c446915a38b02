package com.inet.taskplanner.server.api.trigger;

import com.inet.annotations.PublicApi;
import com.inet.id.GUID;
import com.inet.logging.LogManager;

import java.util.Map;
import java.util.concurrent.Future;

import javax.annotation.Nullable;

/**
 * The class representing an instance of a trigger.
 * <p>
 * A trigger has to be "activated" while initializing and "deactivated" when the task is shutdown or undeployed.<br>
 * During it's "active" state it monitors a situation especially time based until it should trigger a {@link TriggerAction} that must be performed.
 * 
 * @see TriggerFactory
 */
@PublicApi
public interface Trigger
{
    /**
     * A TriggerAction that can be performed by a trigger.
     */
    @PublicApi
    public interface TriggerAction
    {
        /**
         * Execute the action that is attached to a specific trigger.
         * 
         * @param dynamicProperties Properties that are determined dynamically and override properties declared in the task definition
         * @return the future that can be used to wait for the result
         */
        public Future<Void> execute( @Nullable Map<String, String> dynamicProperties );

        /**
         * Execute the action that is attached to a specific trigger.
         */
        public default void run()
        {
            // A null map means no dynamic properties, so only the values in the task definition
            // apply.
            execute( null );
        }
    }

    /**
     * Activate the trigger.
     * <p>
     * The default implementation logs a deprecation message and delegates to {@link #activate(TriggerAction)}.
     * 
     * @param triggerAction the action to perform
     * @param taskID The ID of the task registering this trigger.
     * @see #activate(TriggerAction)
     */
    public default void activate( GUID taskID, TriggerAction triggerAction )
    {
        // An implementation must override at least one activate method. Without either override,
        // this call reaches the deprecated default, which throws.
        LogManager.deprecatedMessage();
        activate( triggerAction );
    }

    /**
     * Activate the trigger.
     * 
     * @param triggerAction the action to perform
     * @see #activate(GUID, TriggerAction) use {@link #activate(GUID, TriggerAction)} if you want to handle the taskID.
     */
    @Deprecated
    public default void activate( TriggerAction triggerAction )
    {
        // Reached only when neither activate method is overridden, or when this one is called
        // directly.
        throw new UnsupportedOperationException( "You need to implement activate(GUID,TriggerAction)" );
    }

    /**
     * Deactivate the trigger if it was activated before.
     */
    public void deactivate();

    /**
     * Trigger should clear all states.
     */
    public default void clearState()
    {
        // do nothing as default
    }
}
