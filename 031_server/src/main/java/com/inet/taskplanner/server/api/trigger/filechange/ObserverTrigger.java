/*
 * Adapts a file change observer to the Trigger interface. Activation starts the observer with a
 * callback that runs the trigger action, and deactivation stops it. When the task execution has an
 * owner, the observer is started inside that owner's user account scope.
 */
package com.inet.taskplanner.server.api.trigger.filechange;

import com.inet.id.GUID;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.usersandgroups.api.user.UserAccountScope;

import javax.annotation.Nonnull;

/**
 * Trigger that delegates to an observer.
 */
public class ObserverTrigger implements Trigger
{
    /**
     * the observer that listens for changes and triggers
     */
    @Nonnull
    private FileChangeObserver observer;

    /**
     * @param observer the observer that should be used when running
     */
    public ObserverTrigger( @Nonnull FileChangeObserver observer )
    {
        this.observer = observer;
    }

    @Override
    public void activate( GUID id, TriggerAction trigger )
    {
        GUID ownerId = null;

        // Without an ID, an execution or an owner, the observer starts in the caller's current
        // context.
        if( id != null )
        {
            TaskExecution taskExecution = TaskPlanner.getInstance().getTaskExecution( id );
            if( taskExecution != null && taskExecution.getOwnerId() != null )
            {
                ownerId = taskExecution.getOwnerId();
            }
        }

        if( ownerId == null )
        {
            observer.start( () -> {
                trigger.run();
            } );
        }
        else
        {
            // Try-with-resources closes the scope as soon as start returns, so the scope covers
            // starting the observer but not later callbacks.
            try( UserAccountScope userAccountScope = UserAccountScope.create( ownerId ) )
            {
                observer.start( () -> {
                    trigger.run();
                } );
            }
        }
    }

    @Override
    public void deactivate()
    {
        observer.stop();
    }
}
